/*
 * Stops fire alarms for an area and every area nested under it. The area is found by id among all
 * areas from AreaService. Each of its controllers is visited, and each lower-level area is visited
 * recursively. Every TControl is matched to a stored ControllerInfo by virtual port, and then to
 * the running Controller in the core by id, which is sent the stop command. A missing match or a
 * send error is logged and the walk goes on.
 */
package pserver;

import dataType.ControllerInfo;

import entity.desktopApplicationDB.TArea;
import entity.desktopApplicationDB.TControl;

import exception.DeviceNotConnectedException;

import java.io.IOException;
import java.util.List;

import org.apache.log4j.Logger;

import service.AreaService;
import service.ControllerService;

public class WebCommandsHandler {
    private static final Logger logger  = Logger.getLogger(WebCommandsHandler.class);
    private ServerControllers core;
    private AreaService areaService;
    private ControllerService controllerService;

    public WebCommandsHandler (ServerControllers core) {
        this.core = core;
        areaService = AreaService.INSTANCE;
        controllerService = ControllerService.INSTANCE;
    }

    public void closeFireAlarmInArea (Long areaId) {
        logger.info("closeFireAlarmInArea => start");
        List<TArea> areas = areaService.findAll();
        for (TArea area : areas) {
            // Compared with equals, so boxed Long values match by value. The whole list is scanned
            // even after a match.
            if (area.getId().equals(areaId)) {
                closeFireAlarmInArea(area);
            }
        }
    }

    private void closeFireAlarmInArea (TArea area) {
        logger.info("Processing area => " + area.getId() + " " + area.getName());
        for (TControl control : area.getControllers()) {
            logger.info("Controller => " + control.getId() + " " + control.getName());
            closeFireAlarm(control);
        }
        // Recurses depth-first into child areas. A controller listed in several areas of the
        // subtree is sent the command once per listing.
        for (TArea tArea : area.getLowerLevelAreas()) {
            closeFireAlarmInArea(tArea);
        }
    }

    private void closeFireAlarm (TControl controller) {
        ControllerInfo ctrl = controllerService.findInH2DatabaseByVirtualPort(controller);
        if (ctrl == null) {
            logger.info("Cannot find controller in h2 by virtual port => " + controller.getPort());
            return;
        }
        logger.info("Found controller in h2 database => " + ctrl.id + " " + ctrl.ip + ":" + ctrl.port + " " + ctrl.portVirtual + " " + ctrl.isActive);

        // The running instance is looked up by the stored id, so a controller that is stored but
        // not started gets no command.
        Controller c = this.core.getController(ctrl.id);
        if (c == null) {
            logger.error("Cannot find controller in core");
            core.printControllers();
        } else {
            logger.info("Found controller in core");
            logger.info(c.inf.id + " " + c.inf.ip + ":" + c.inf.port + ":" + c.inf.portVirtual);
            try {
                logger.info("Sending stop fire alarm command");
                c.stopFireAlarm(1);
            } catch (IOException | DeviceNotConnectedException e) {
                logger.error("", e);
            }
        }
    }

}
