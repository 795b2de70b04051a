package com.vaadin.jsclipboard;

import com.vaadin.annotations.JavaScript;
import com.vaadin.server.AbstractJavaScriptExtension;
import com.vaadin.shared.JavaScriptExtensionState;
import com.vaadin.ui.AbstractComponent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for {@code com.vaadin.jsclipboard.JSClipboard} of the JSClipboard add-on, which no
 * registry reached here offers. A JavaScript extension of a button: a click on the button copies
 * the text given by {@link #setText(String)} to the clipboard in the browser
 * ({@code jsclipboard_connector.js}) and the outcome is reported to the success or error listeners.
 */
@SuppressWarnings("serial")
@JavaScript("jsclipboard_connector.js")
public class JSClipboard extends AbstractJavaScriptExtension {

	public interface SuccessListener extends Serializable {
		void onSuccess();
	}

	public interface ErrorListener extends Serializable {
		void onError();
	}

	public static class ClipboardState extends JavaScriptExtensionState {
		public String text;
	}

	private final List<SuccessListener> successListeners = new ArrayList<>();
	private final List<ErrorListener> errorListeners = new ArrayList<>();

	public JSClipboard() {
		addFunction("onSuccess", arguments -> successListeners.forEach(SuccessListener::onSuccess));
		addFunction("onError", arguments -> errorListeners.forEach(ErrorListener::onError));
	}

	/** Extends the given component (the copy button). */
	public void apply(AbstractComponent component) {
		extend(component);
	}

	public void setText(String text) {
		getState().text = text;
	}

	public void addSuccessListener(SuccessListener listener) {
		successListeners.add(listener);
	}

	public void addErrorListener(ErrorListener listener) {
		errorListeners.add(listener);
	}

	@Override
	protected ClipboardState getState() {
		return (ClipboardState) super.getState();
	}
}
