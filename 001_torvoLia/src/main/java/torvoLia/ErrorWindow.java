package torvoLia;

import com.vaadin.server.Sizeable;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

/**
 * Small error window, which is sized to fit text.
 * Styled via CSS style "ac-error-window".
 */
@SuppressWarnings("serial")
public class ErrorWindow extends Window {

    /**
     * Small window with error message.
     */
    public ErrorWindow(String text) {
        // Empty caption, so the window shows only the message.
        super("");
        buildWindow(text);
    }

    /**
     * Small error window, closeable depending on the given flag.
     */
    public ErrorWindow(String text, boolean closeable) {
        super("");
       
        buildWindow(text);
        
        setClosable(closeable);
    }
    
    private void buildWindow(String text) {
        VerticalLayout subContent = new VerticalLayout();
        subContent.setMargin(true);
        subContent.setWidthUndefined();
        setContent(subContent);
        
        setResizable(false);
        setWidthUndefined();
        // Width follows the text, while height is fixed at 75 pixels.
        setHeight(75, Sizeable.Unit.PIXELS);
        addStyleName("ac-error-window");
        
        // HTML content mode makes the img tag render as an image instead of literal text.
        Label spinningImageLabel = new Label("<img src=\"./VAADIN/themes/my1/img/load_spinner.gif\"/>", ContentMode.HTML);
        spinningImageLabel.addStyleName("ac-error-window-spinning-image");
        
        Label errorTextLabel = new Label(text);
        errorTextLabel.addStyleName("ac-error-window-text");
        errorTextLabel.setWidthUndefined();
        
        HorizontalLayout layout = new HorizontalLayout(spinningImageLabel, errorTextLabel);
        layout.setWidthUndefined();
        
        subContent.addComponent(layout);

        // position window using a fixed margin
        int margin = 100;
        this.setPositionX(margin);
        // The window is placed a fixed 100 pixels from the top.
        this.setPositionY(margin);
    }

}
