/*
 * Maps a controller connection status to one of four theme icon paths. CONNECTED, NOINIT and
 * DISABLED each get their own icon, and every other status falls through to DISCONNECTED.
 */
package table;

import dataType.ControllerConnectionStatusEnum;

public enum ControllerStatusImageSrc {

    CONNECTED("./VAADIN/themes/my1/img/connected.png"),
    CONNECTING("./VAADIN/themes/my1/img/connecting.png"),
    INACTIVE("./VAADIN/themes/my1/img/inactive.png"),
    DISCONNECTED("./VAADIN/themes/my1/img/disconnected.png");

    private String src;
    ControllerStatusImageSrc(String src) {
        this.src = src;
    }

    public String getSrc() {
        return src;
    }

    /**
     * A null status throws NullPointerException from the switch, because switching on an enum
     * reads its ordinal.
     */
    public static ControllerStatusImageSrc getByStatus(ControllerConnectionStatusEnum status) {
        switch(status) {
            case CONNECTED:
                return CONNECTED;
            case NOINIT:
                return CONNECTING;
            case DISABLED:
                return INACTIVE;
            default:
                return DISCONNECTED;
        }
    }
}
