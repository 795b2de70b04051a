/*
 * Modal dialog that collects an IP address, a controller port and a virtual port, and submits them
 * to the server as a new controller. The constructor builds the layout first, because the fields
 * and buttons it creates are then wired to property data sources, converters, validators and click
 * listeners. The add handler validates all three fields, builds a ControllerInfo from the bound
 * properties and calls RmiConnection. Success closes the window; each failure is reported in a
 * notification and leaves the window open.
 */
package torvoLia;

import com.vaadin.data.util.ObjectProperty;
import com.vaadin.data.util.converter.StringToIntegerConverter;
import com.vaadin.server.Sizeable;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Notification;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import connect.RmiConnection;

import dataType.ControllerInfo;

import exception.DuplicateControllerException;
import exception.VirtualPortDuplicateException;

import java.text.NumberFormat;
import java.util.Locale;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

import validation.IpValidator;
import validation.PortValidator;

public class AddControllerWindow extends Window {
	private static final Logger logger = Logger.getLogger(AddControllerWindow.class);	
	
	private VerticalLayout mainLayout;
	private HorizontalLayout buttonLayout;
	private Button btCancel;
	public Button btAdd;
	private TextField tfPortV;
	private TextField tfPort;
	private TextField tfIp;
	/**
	 * Backing values for the three fields. The click handler reads these rather than the text
	 * fields, so only converted values reach ControllerInfo.
	 */
	private ObjectProperty<String> ipProperty;	
	private ObjectProperty<Integer> portProperty;
	private ObjectProperty<Integer> portVProperty;
	private ResourceBundle bundle;	
	
	public AddControllerWindow(final ResourceBundle bundle) {
		super(bundle.getString("AddControllerWindow.caption"));
		this.bundle = bundle;
		// Defaults shown when the window opens. The virtual port comes from the server, or is
		// 28000 if that call fails.
		this.ipProperty = new ObjectProperty<String>("10.0.0.1");
		this.portProperty = new ObjectProperty<Integer>(8000);
		this.portVProperty = new ObjectProperty<Integer>(getNextFreePort());
		
		center();
		setModal(true);
		setResizable(false);
		// Must run before the listener and field setup below, because it creates tfIp, tfPort,
		// tfPortV and both buttons.
		buildMainLayout();
		setContent(mainLayout);
		
		btAdd.addClickListener(new Button.ClickListener() {
			@Override
			public void buttonClick(Button.ClickEvent event) {
				try {
					// validate throws when a validator rejects a value or the text cannot be
					// converted. Control then jumps to the outer catch, which shows the
					// invalid-data warning without contacting the server.
					tfIp.validate();
					tfPort.validate();
					tfPortV.validate();
					
					RmiConnection rService = RmiConnection.getInstance();
			        ControllerInfo c = new ControllerInfo(ipProperty.getValue(), portProperty.getValue(), portVProperty.getValue());
			        // Server errors are caught in this inner block so that the outer catch does
			        // not report them as invalid input.
			        try {			        	
			        	rService.addController(c);
			        	Notification.show(AddControllerWindow.this.bundle.getString("AddControllerWindow.controllerAdded"));
			        	// The window is closed only after a successful add; on any failure it
			        	// stays open for correction.
			        	close();			        			        	
			        } catch (DuplicateControllerException e) {
			        	Notification.show(AddControllerWindow.this.bundle.getString("AddControllerWindow.duplicateController"), Notification.Type.WARNING_MESSAGE);
			        }  catch (VirtualPortDuplicateException e) {
			        	Notification.show(AddControllerWindow.this.bundle.getString("AddControllerWindow.virtualPortDuplicate"), Notification.Type.WARNING_MESSAGE);
			        }catch (Exception e) {
			        	logger.error("", e);
			        	Notification.show(bundle.getString("Common.serverError") + ". " + bundle.getString("Common.cannotUpdate"), Notification.Type.ERROR_MESSAGE);	
			        }
				} catch (Exception e) {
					Notification.show(AddControllerWindow.this.bundle.getString("AddControllerWindow.InvalidData"), Notification.Type.WARNING_MESSAGE);
				}									
			}
		});				

		// Turns off digit grouping, so a port such as 28000 is shown and parsed as 28000 rather
		// than with a locale group separator.
		StringToIntegerConverter plainIntegerConverter = new StringToIntegerConverter(){
			@Override
			protected NumberFormat getFormat(Locale locale) {
				NumberFormat format = super.getFormat(locale);
				format.setGroupingUsed(false);
				return format;
			}
		};
		
		tfIp.addValidator(new IpValidator(this.bundle));
		tfIp.setImmediate(true);
		tfIp.setPropertyDataSource(ipProperty);
		
		tfPort.setPropertyDataSource(portProperty);
		tfPort.setConverter(plainIntegerConverter);
		tfPort.setConversionError(bundle.getString("Validation.invalidPort"));
		tfPort.addValidator(new PortValidator(this.bundle));
		tfPort.setImmediate(true);
		// A fixed Russian locale chooses the number format used by the converter, whatever the
		// user's locale is; grouping is already disabled.
		tfPort.setLocale(new Locale("ru", "RU"));
		// A null port value shows as an empty field instead of the text null.
		tfPort.setNullRepresentation("");

		tfPortV.setConverter(plainIntegerConverter);
		tfPortV.setConversionError(bundle.getString("Validation.invalidPort"));
		tfPortV.setPropertyDataSource(portVProperty);
		tfPortV.addValidator(new PortValidator(this.bundle));
		tfPortV.setImmediate(true);
		tfPortV.setLocale(new Locale("ru", "RU"));
		tfPortV.setNullRepresentation("");
		
		btCancel.addClickListener(new Button.ClickListener() {
			@Override
			public void buttonClick(Button.ClickEvent event) {
				close();								
			}
		});
		// Selects the default address so that typing replaces it at once.
		tfIp.selectAll();
		tfIp.focus();
	}	
	
	/**
	 * Asks the server for an unused virtual port. Any failure, such as no connection, is logged
	 * and 28000 is used instead.
	 */
	private int getNextFreePort() {
		RmiConnection rService = RmiConnection.getInstance();
		try {
			return rService.getNextFreeVirtualPort();
		} catch (Exception e) {
			logger.error("", e);
			return 28000;
		} 
	}
	
	private VerticalLayout buildMainLayout() {
		// common part: create layout
		mainLayout = new VerticalLayout();
		mainLayout.setImmediate(false);
		mainLayout.setWidth("100%");
		// A height of -1px means undefined, so the layout grows to fit its children.
		mainLayout.setHeight("-1px");
		mainLayout.setMargin(true);
		mainLayout.setSpacing(true);
		// The window is fixed at 300 pixels wide, and its height follows its content.
		this.setWidth("300px");
		this.setHeight("-1px");
		
		// tfIP
		tfIp = new TextField();
		tfIp.setCaption(bundle.getString("Common.IPAddress") + ":");
		tfIp.setImmediate(false);
		tfIp.setWidth("100%");
		tfIp.setHeight("-1px");
		mainLayout.addComponent(tfIp);
		mainLayout.setComponentAlignment(tfIp, Alignment.TOP_CENTER);
		
		// tfPort
		tfPort = new TextField();
		tfPort.setCaption(bundle.getString("Common.ControllerPort") + ":");
		tfPort.setWidth("100%");		
		tfPort.setHeight("-1px");
		
		mainLayout.addComponent(tfPort);
		mainLayout.setComponentAlignment(tfPort, Alignment.TOP_CENTER);
		
		// tfPortV
		tfPortV = new TextField();
		tfPortV.setCaption(bundle.getString("AddControllerWindow.tfPortV.caption")+ ":");
		tfPortV.setWidth("100%");		
		tfPortV.setHeight("-1px");
		
		mainLayout.addComponent(tfPortV);
		mainLayout.setComponentAlignment(tfPortV, Alignment.TOP_CENTER);
		
		buttonLayout = buildButtonLayout();
		mainLayout.addComponent(buttonLayout);
		mainLayout.setComponentAlignment(buttonLayout, Alignment.TOP_CENTER);
		
		return mainLayout;
	}
	
	private HorizontalLayout buildButtonLayout() {
		// common part: create layout
		buttonLayout = new HorizontalLayout();
		buttonLayout.setImmediate(false);
		buttonLayout.setWidth("100%");
		buttonLayout.setHeight("-1px");
		// Top margin only, to separate the buttons from the fields above.
		buttonLayout.setMargin(new MarginInfo(true, false, false, false));
		
		// btAdd
		btAdd = new Button();
		btAdd.setCaption(bundle.getString("Common.ok"));
		btAdd.setImmediate(true);
		btAdd.setWidth(100, Sizeable.Unit.PIXELS);
		btAdd.setHeight("-1px");
		buttonLayout.addComponent(btAdd);
		
		// btCancel
		btCancel = new Button();
		btCancel.setCaption(bundle.getString("Common.cancel"));
		btCancel.setImmediate(true);
		btCancel.setWidth(100, Sizeable.Unit.PIXELS);
		btCancel.setHeight("-1px");
		buttonLayout.addComponent(btCancel);
		buttonLayout.setComponentAlignment(btCancel, Alignment.TOP_CENTER);
		
		return buttonLayout;
	}
}
