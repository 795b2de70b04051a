/*
 * Lays out a settings form for email notifications (SMTP server, port, SSL and authorization
 * checkboxes, sender address and password), fills it from the server over RMI during construction,
 * and sends edited values back on save. The constructor builds the components, attaches listeners,
 * and only then calls setInitialValues, so loaded values already pass through the authorization
 * listener. Save and the test-send button both run validate() first and then turn the fields into
 * a NotificationBroadcastParameters through getEmailParameters(). The test button also adds a
 * recipient address and asks the server to send a message with those unsaved settings. Cancel
 * closes the owning window passed in.
 */
package torvoLia.notificationSettingsTabs;

import com.vaadin.data.Property;
import com.vaadin.data.Validator;
import com.vaadin.data.util.converter.StringToIntegerConverter;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Notification;
import com.vaadin.ui.PasswordField;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import connect.RmiConnection;

import entity.configuratorDB.NotificationBroadcastParameters;

import java.rmi.RemoteException;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.mail.MessagingException;

import org.apache.log4j.Logger;

import validation.EmailValidator;
import validation.IpValidator;
import validation.PortValidator;

/**
 * Вкладка настройки отправки оповещения пользователей по электронной почте.
 *
 */
@SuppressWarnings("serial")
public class EmailTab extends VerticalLayout 
{
	/**
	 * Shared by all instances; records stack traces of RMI failures with an empty message text.
	 */
	private static final Logger logger = Logger.getLogger(EmailTab.class);
	
	/**
	 * Supplies every caption and notification text; ResourceBundle.getString throws on a missing
	 * key, so each key used here must exist in the bundle.
	 */
	private ResourceBundle bundle;

	private TextField smtpServer;
	private TextField smtpServerPort;
	private CheckBox sslEnabled;
	private CheckBox authorizationEnabled;
	private TextField senderEmail;
	private PasswordField senderPassword;
	private HorizontalLayout emailTestLayout;
	private TextField sendTestEmailTo;
	private Button sendTestEmail;
	private HorizontalLayout buttonLayout;
	private Button btSave;
	private Button btCancel;
	
	/**
	 * Window that holds this tab; Cancel closes it without sending anything to the server.
	 */
	private Window parent;
	
	
	@SuppressWarnings("serial")
	public EmailTab(Window parent, ResourceBundle bundle)
	{
		this.bundle = bundle;
		this.parent = parent;
		
		// Takes the full width of the parent, with height from the content and a margin on top
		// only.
		this.setWidth(100, Unit.PERCENTAGE);
		this.setHeight(null);
		this.setMargin(new MarginInfo(true, false, false, false));
		this.setSpacing(true);
		
		smtpServer= new TextField();
		smtpServer.setCaption(bundle.getString("NotificationSettings.smtpServer")+":");
		smtpServer.setImmediate(true);
		smtpServer.setWidth("310px");
		smtpServer.setHeight("-1px");
		smtpServer.addValidator(new IpValidator(bundle, false));
		this.addComponent(smtpServer);
		this.setComponentAlignment(smtpServer, Alignment.MIDDLE_CENTER);
		
		// Integer converter for the port field with digit grouping switched off: in the ru-RU
		// locale set below, 8080 would otherwise be shown with a group separator between 8 and
		// 080.
		StringToIntegerConverter plainIntegerConverter = new StringToIntegerConverter() 
		{
			@Override
		    protected NumberFormat getFormat(Locale locale) 
			{
		        // Starts from the locale's default number format and changes only grouping, so the
		        // other locale rules stay.
		        NumberFormat format = super.getFormat(locale);
		        format.setGroupingUsed(false);
		        return format;
		    }
		};
		
		smtpServerPort = new TextField();
		smtpServerPort.setCaption(bundle.getString("NotificationSettings.smtpServerPort")+":");
		smtpServerPort.setWidth("310px");
		smtpServerPort.setHeight("-1px");
		smtpServerPort.setConverter(plainIntegerConverter);
		// Text that does not convert to an integer, such as "abc", shows this message instead of a
		// generic conversion error.
		smtpServerPort.setConversionError(bundle.getString("Validation.invalidPort"));
		smtpServerPort.addValidator(new PortValidator(bundle, true));
		smtpServerPort.setImmediate(true);
		// A fixed locale makes the converter's format independent of the browser locale; grouping
		// stays off because of getFormat above.
		smtpServerPort.setLocale(new Locale("ru", "RU"));
		// A null value shows as an empty box rather than the text "null".
		smtpServerPort.setNullRepresentation("");
		this.addComponent(smtpServerPort);
		this.setComponentAlignment(smtpServerPort, Alignment.MIDDLE_CENTER);
		
		VerticalLayout checkboxLayout = new VerticalLayout();
		checkboxLayout.setWidth(310, Unit.PIXELS);
		checkboxLayout.setHeight(null);
		
		sslEnabled = new CheckBox();
		sslEnabled.setCaption(bundle.getString("NotificationSettings.sslEnabled"));
		sslEnabled.setImmediate(true);
		// Both checkboxes start checked. setInitialValues later overwrites them from the server,
		// so a stored authorization value of false changes the checkbox and fires the listener
		// added below.
		sslEnabled.setValue(true);
		checkboxLayout.addComponent(sslEnabled);
		checkboxLayout.setComponentAlignment(sslEnabled, Alignment.MIDDLE_LEFT);
		
		authorizationEnabled = new CheckBox();
		authorizationEnabled.setCaption(bundle.getString("NotificationSettings.emailAuthorizationEnabled"));
		authorizationEnabled.setImmediate(true);
		authorizationEnabled.setValue(true);
		checkboxLayout.addComponent(authorizationEnabled);
		checkboxLayout.setComponentAlignment(authorizationEnabled, Alignment.MIDDLE_LEFT);
		
		this.addComponent(checkboxLayout);
		this.setComponentAlignment(checkboxLayout, Alignment.MIDDLE_CENTER);

		senderEmail = new TextField();
		senderEmail.setCaption(bundle.getString("NotificationSettings.senderEmail")+":");
		senderEmail.setImmediate(true);
		senderEmail.setWidth("310px");
		senderEmail.setHeight("-1px");
		senderEmail.addValidator(new EmailValidator(bundle, true));
		this.addComponent(senderEmail);
		this.setComponentAlignment(senderEmail, Alignment.MIDDLE_CENTER);
		
		senderPassword = new PasswordField();
		senderPassword.setCaption(bundle.getString("NotificationSettings.emailSenderPassword")+":");
		senderPassword.setImmediate(false);
		senderPassword.setWidth("310px");
		senderPassword.setHeight("-1px");
		this.addComponent(senderPassword);
		this.setComponentAlignment(senderPassword, Alignment.MIDDLE_CENTER);
		
		emailTestLayout = buildEmailTestLayout();
		this.addComponent(emailTestLayout);
		this.setComponentAlignment(emailTestLayout, Alignment.MIDDLE_CENTER);
		
		buttonLayout = buildButtonLayout();
		this.addComponent(buttonLayout);
		this.setComponentAlignment(buttonLayout, Alignment.MIDDLE_CENTER);
		
		// По окончании сборки интерфейса добавляем слушатели.
		authorizationEnabled.addValueChangeListener(new Property.ValueChangeListener()
		{
			@Override
			public void valueChange(Property.ValueChangeEvent valueChangeEvent)
			{
				// Enables or disables both sender fields together with the checkbox, so they can
				// be edited only while SMTP authorization is on.
				senderEmail.setEnabled(authorizationEnabled.getValue());
				senderPassword.setEnabled(authorizationEnabled.getValue());
				
				if(authorizationEnabled.getValue())
				{
					// Если используется SMTP авторизация, то поле с электронной почтой обязательное и его формат требует валидации.
					senderEmail.removeAllValidators();
					// The list is cleared on the line before, so switching on, off and on again
					// still leaves exactly one EmailValidator instead of a stack of duplicates.
					senderEmail.addValidator(new EmailValidator(bundle, true));
				}
				else 
				{
					// Если авторизация не используется, то поле с электронной почтой не обязательное.
					senderEmail.removeAllValidators();
				}
			}
		});
		
		btSave.addClickListener(new Button.ClickListener() 
		{
			public void buttonClick(Button.ClickEvent event) 
			{
				// validate() throws on the first invalid field; this flag turns that into a single
				// warning and an early return, so the server is never called with bad data.
				boolean allFieldsAreValid = true;
				try 
				{
					validate();
				} 
				catch (Validator.InvalidValueException e) 
				{
					allFieldsAreValid = false;
				}
				
				if(allFieldsAreValid == false)
				{
					Notification.show(bundle.getString("AddControllerWindow.InvalidData"), Notification.Type.WARNING_MESSAGE);
					return;
				}
				
				// Built from the current field values after validation has passed; each text value
				// is trimmed, so "  host  " is stored as "host".
				NotificationBroadcastParameters parameters = getEmailParameters();
				
				try
				{
					// The success message appears only if the update call returns without a
					// RemoteException.
					RmiConnection rService = RmiConnection.getInstance();				
					rService.updateNotificationBroadcastParameters(parameters);
					
					Notification.show(bundle.getString("NotificationSettings.changedSuccessfully"));
				}
				catch (RemoteException e)
				{
					Notification.show(bundle.getString("Common.serverError")+". "+bundle.getString("Common.cannotUpdate"), Notification.Type.ERROR_MESSAGE);
					logger.error("", e);
				}
			}
		});
		
		btCancel.addClickListener(new Button.ClickListener() 
		{
			public void buttonClick(Button.ClickEvent event) 
			{
				// Closes the owning window; edits that were not saved are not sent.
				parent.close();
			}
		});
		
		// По окончании сборки интерфейса выставляем начальные значения.
		setInitialValues();
		
	}// Конец конструктора EmailTab().
	
	
	/**
	 * Builds the recipient box and the test button in one 310-pixel row (190 plus 110 pixels, plus
	 * spacing). The button's handler validates the main settings and the recipient, then asks the
	 * server to send a test message with the current form values, saved or not.
	 */
	private HorizontalLayout buildEmailTestLayout()
	{
		HorizontalLayout emailTestLayout = new HorizontalLayout();
		emailTestLayout.setMargin(false);
		emailTestLayout.setSpacing(true);
		emailTestLayout.setWidth(310, Unit.PIXELS);
		
		sendTestEmailTo = new TextField();
		sendTestEmailTo.setCaption(bundle.getString("NotificationSettings.testEmail.address")+":");
		sendTestEmailTo.setImmediate(true);
		sendTestEmailTo.setHeight("-1px");
		sendTestEmailTo.setWidth("190px");
		emailTestLayout.addComponent(sendTestEmailTo);
		emailTestLayout.setComponentAlignment(sendTestEmailTo, Alignment.BOTTOM_LEFT);
		
		sendTestEmail = new Button(bundle.getString("NotificationSettings.test.sendButton"));
		sendTestEmail.setWidth("110px");
		emailTestLayout.addComponent(sendTestEmail);
		emailTestLayout.setComponentAlignment(sendTestEmail, Alignment.BOTTOM_RIGHT);
		sendTestEmail.addClickListener(new Button.ClickListener() 
		{
			public void buttonClick(Button.ClickEvent event) 
			{
				boolean allFieldsAreValid = true;
				
				// Для проверки поле должно быть с проверкой на заполненность и правильность формата почты.
				sendTestEmailTo.addValidator(new EmailValidator(bundle, true));
				
				try 
				{
					// Проверяем поля с адресом получателя и поля основных настроек для оповещения по электронной почте.
					validate();
					// The recipient is checked only after the main settings pass, because
					// validate() throws first.
					sendTestEmailTo.validate();
				}
				catch(Validator.InvalidValueException e) 
				{
					allFieldsAreValid = false;
				}
				
				// Runs on both outcomes, so every click starts with exactly one EmailValidator on
				// the recipient box instead of adding another to it each time.
				sendTestEmailTo.removeAllValidators();
				
				if(allFieldsAreValid == false)
				{
					Notification.show(bundle.getString("AddControllerWindow.InvalidData"), Notification.Type.WARNING_MESSAGE);
					return;
				}
				
				NotificationBroadcastParameters params = getEmailParameters();
				RmiConnection rService = RmiConnection.getInstance();
				
				String testEmailDestination = sendTestEmailTo.getValue();
				
				// An empty recipient ends the handler without any notification.
				if ((testEmailDestination == null) ||testEmailDestination.equals(""))
				{
					return;
				}
				
				try 
				{
					// The unsaved form values travel in params, so a test can be run before
					// saving; the subject and body come from the bundle.
					rService.sendTestEmail(params, testEmailDestination, bundle.getString("NotificationSettings.testEmail.subject"), 
							bundle.getString("NotificationSettings.testEmail.message"));
				} 
				catch (RemoteException e) 
				{
					// A remote failure is logged and shown as a server error. A successful send
					// shows no message.
					logger.error("", e);
					Notification.show(bundle.getString("Common.serverError"), Notification.Type.ERROR_MESSAGE);
				}
				catch (MessagingException e) 
				{
					// A MessagingException from the remote call is shown as a configuration
					// warning and, unlike a RemoteException, is not logged.
					Notification.show(bundle.getString("NotificationSettings.testEmail.configuredIncorrectly"), Notification.Type.WARNING_MESSAGE);
				}
			}
		});
		
		return emailTestLayout;
	}
	
	
	/**
	 * Creates Save and Cancel and stores them in the fields. The constructor needs this to run
	 * before it attaches their click listeners, or btSave would still be null.
	 */
	private HorizontalLayout buildButtonLayout()
	{
		buttonLayout = new HorizontalLayout();
		buttonLayout.setImmediate(false);
		buttonLayout.setWidth("310px");
		buttonLayout.setHeight("-1px");
		buttonLayout.setMargin(new MarginInfo(true, false, true, false));
		
		btSave = new Button();
		btSave.setCaption(bundle.getString("Common.ok"));
		btSave.setImmediate(true);
		btSave.setWidth(100, Unit.PIXELS);
		btSave.setHeight("-1px");
		buttonLayout.addComponent(btSave);
		buttonLayout.setComponentAlignment(btSave, Alignment.TOP_LEFT);
		
		btCancel = new Button();
		btCancel.setCaption(bundle.getString("Common.cancel"));
		btCancel.setImmediate(true);
		btCancel.setWidth(100, Unit.PIXELS);
		btCancel.setHeight("-1px");
		buttonLayout.addComponent(btCancel);
		buttonLayout.setComponentAlignment(btCancel, Alignment.TOP_RIGHT);
		
		return buttonLayout;
	}
	
	
	/**
	 * Reads the stored parameters from the server once, at the end of construction. A null server
	 * value leaves its field unchanged; for example, a null port keeps the empty box. The server
	 * call is the only remote step, so on a RemoteException the form keeps its defaults (both
	 * checkboxes checked, text empty) and an error notification is shown.
	 */
	private void setInitialValues()
	{
		RmiConnection rService = RmiConnection.getInstance();

		try 
		{
			NotificationBroadcastParameters parameters = rService.getNotificationBroadcastParameters();
			
			if(parameters.getSmtpServerName() != null)
			{
				smtpServer.setValue(parameters.getSmtpServerName());
			}
			
			if(parameters.getSmtpServerPort() != null)
			{
				smtpServerPort.setValue(parameters.getSmtpServerPort());
			}
			
			// Set before senderEmail is filled, so the validators attached by the listener already
			// match the stored authorization flag.
			authorizationEnabled.setValue(parameters.isSmtpAuthEnabled());
			
			// Если авторизация не используется, поля email и пароля отключаются.
			if(!parameters.isSmtpAuthEnabled())
			{
				senderEmail.setEnabled(false);
				senderPassword.setEnabled(false);
			}
			
			if(parameters.getUserEmail() != null)
			{
				senderEmail.setValue(parameters.getUserEmail());
			}
			
			if(parameters.getPassword() != null)
			{
				senderPassword.setValue(parameters.getPassword());
			}
					
			sslEnabled.setValue(parameters.isSslEnabled());
		}
		catch (RemoteException e) 
		{
			logger.error("", e);
			Notification.show(bundle.getString("Common.errorLoadingData"), Notification.Type.ERROR_MESSAGE);
		}
	}
	
	
	/**
	 * Проверяет поля основных настроек для отсылки электронных сообщений.
	 * Если метод отработал без ошибок, значит данные валидны и можно продолжать работу.
	 * @throws Validator.InvalidValueException - исключение, указывающее на несоответствие данных.
	 */
	private void validate() throws Validator.InvalidValueException
	{
		// Order matters: the first failing field throws and the later ones are not checked. The
		// sender email and password are checked only while authorization is on, which matches the
		// listener that clears the email validators when it is off.
		smtpServer.validate();
		smtpServerPort.validate();
		
		if(authorizationEnabled.getValue())
		{
			senderEmail.validate();
			senderPassword.validate();
		}
	}
	
	
	/**
	 * Заполняет объект, содержащий информацию о настройке оповещения пользователей по электронной почте, данными со вкладки "Электронная почта".
	 * @return NotificationBroadcastParameters - объект, содержащий информацию о настройках оповещения пользователей по электронной почте.
	 */
	private NotificationBroadcastParameters getEmailParameters()
	{
		// A new object on each call; this method sets only the email-related properties and the
		// two flags, and sets none of the SMS properties.
		NotificationBroadcastParameters parameters = new NotificationBroadcastParameters();
		parameters.setSmtpServerName(smtpServer.getValue().trim());
		parameters.setSmtpServerPort(smtpServerPort.getValue().trim());
		parameters.setUserEmail(senderEmail.getValue().trim());
		parameters.setPassword(senderPassword.getValue().trim());
		parameters.setSslEnabled(sslEnabled.getValue());
		parameters.setSmtpAuthEnabled(authorizationEnabled.getValue());
		
		return parameters;
	}
	
	
	/**
	 * Изначальный фокус.
	 */
	public void setFocus()
	{
		// Selects the text already in the box, so typing replaces the loaded server name.
		this.smtpServer.focus();
		this.smtpServer.selectAll();
	}

}// Конец класса EmailTab.
