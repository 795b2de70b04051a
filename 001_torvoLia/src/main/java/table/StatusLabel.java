/*
 * Label showing a controller's connection status as an HTML image tag. It also carries an ordering
 * over statuses so the status column can be sorted. The icon path comes from
 * ControllerStatusImageSrc, and equality and comparison use the stored status.
 */
package table;

import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.Label;

import dataType.ControllerConnectionStatusEnum;

public class StatusLabel extends Label implements Comparable<Label> {
    private ControllerConnectionStatusEnum connectionStatus;

    public StatusLabel(ControllerConnectionStatusEnum connectionStatus) {
        this.connectionStatus = connectionStatus;
        ControllerStatusImageSrc controllerStatusImageSrc = ControllerStatusImageSrc.getByStatus(connectionStatus);

        String connectionStatusImage = controllerStatusImageSrc.getSrc();
        // For CONNECTING the tag also gets the ac-status-connecting class; every other status
        // gives a bare img tag with only src.
        String statusLabelCaption = "<img src=\"" + connectionStatusImage + "\"";
        if(controllerStatusImageSrc == ControllerStatusImageSrc.CONNECTING) {
            statusLabelCaption += " class=\"ac-status-connecting\"";
        }
        statusLabelCaption += "></img>";

        setValue(statusLabelCaption);
        // HTML mode makes the value render as an image instead of showing the tag text.
        setContentMode(ContentMode.HTML);

        addStyleName("ac-controller-status-label");
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        StatusLabel that = (StatusLabel) o;

        return connectionStatus == that.connectionStatus;

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (connectionStatus != null ? connectionStatus.hashCode() : 0);
        return result;
    }

    /**
     * Orders disconnected below connecting, and connecting below connected, using the enum's
     * checks. For example, connecting against disconnected returns 1, and connecting against
     * connected returns -1. Any argument that is not a StatusLabel returns 1, so it sorts lower.
     */
    @Override
    public int compareTo(Label obj) {
        if (!(obj instanceof StatusLabel)) {
            return 1;
        }
        StatusLabel label2 = (StatusLabel) obj;
        if(connectionStatus.isConnected() && !label2.connectionStatus.isConnected()) {
            return 1;
        }
        if(connectionStatus.isConnecting() && label2.connectionStatus.isDisconnected()) {
            return 1;
        }
        if(connectionStatus.isConnecting() && label2.connectionStatus.isConnected()) {
            return -1;
        }
        if(connectionStatus.isDisconnected() && !label2.connectionStatus.isDisconnected()) {
            return -1;
        }
        return 0;
    }


}
