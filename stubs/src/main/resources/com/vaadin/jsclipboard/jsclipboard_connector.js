/*
 * Client side of the stand-in for the JSClipboard add-on (see JSClipboard.java): a click on the
 * extended button copies the text of the shared state and reports onSuccess or onError.
 */
window.com_vaadin_jsclipboard_JSClipboard = function () {
	var self = this;
	this.getElement(this.getParentId()).addEventListener("click", function () {
		var area = document.createElement("textarea");
		area.value = self.getState().text || "";
		area.style.position = "fixed";
		area.style.opacity = "0";
		document.body.appendChild(area);
		area.select();
		var copied = false;
		try {
			copied = document.execCommand("copy");
		} catch (e) {
			copied = false;
		}
		document.body.removeChild(area);
		if (copied) {
			self.onSuccess();
		} else {
			self.onError();
		}
	});
};
