/*
 * Lays out the SMS notification form: sender name, product token, a test-send row and Save/Cancel
 * buttons. Values are loaded from the server over RMI at the end of the constructor. Save
 * validates the two settings fields, packs them into a NotificationBroadcastParameters via
 * getParameters() and sends the update. The test button also validates a phone number and asks the
 * server to send a test SMS with the unsaved values, then reports the returned SMSStatusCode.
 * Cancel closes the window passed in.
 */
package torvoLia.notificationSettingsTabs;

import com.vaadin.data.Validator;
import com.vaadin.data.validator.StringLengthValidator;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Notification;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import connect.RmiConnection;

import dataType.SMSStatusCode;

import entity.configuratorDB.NotificationBroadcastParameters;

import java.rmi.RemoteException;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

import validation.PhoneNumberValidator;

/**
 * Вкладка настройки отправки оповещения пользователей по SMS.
 *
 */
@SuppressWarnings("serial")
public class SmsTab extends VerticalLayout 
{
	/**
	 * Records stack traces of RMI failures with an empty message text.
	 */
	private static final Logger logger = Logger.getLogger(SmsTab.class);
	
	private ResourceBundle bundle;
	
	private TextField smsSenderName;
	private TextField smsProductToken;
	private HorizontalLayout smsTestLayout;
	private TextField sendTestSmsTo;
	private Button sendTestSms;
	private HorizontalLayout buttonLayout;
	private Button btSave;
	private Button btCancel;
	
	/**
	 * Window that holds this tab; Cancel closes it.
	 */
	private Window parent;
	
	
	public SmsTab(Window parent, ResourceBundle bundle)
	{
		this.bundle = bundle;
		this.parent = parent;
		
		this.setWidth(100, Unit.PERCENTAGE);
		this.setHeight("-1px");
		this.setMargin(new MarginInfo(true, false, false, false));
		this.setSpacing(true);
		
		smsSenderName = new TextField();
		smsSenderName.setCaption(bundle.getString("NotificationSettings.smsSenderName")+":");
		smsSenderName.setImmediate(true);
		smsSenderName.setWidth("310px");
		smsSenderName.setHeight("-1px");
		// The sender name must be 0 to 11 characters long, and null passes; for example, a
		// 12-character name fails validate() and blocks both save and test send.
		smsSenderName.addValidator(new StringLengthValidator(bundle.getString("Validation.smsSenderName"), 0, 11, true));
		// A null value shows as an empty box rather than the text "null".
		smsSenderName.setNullRepresentation("");
		this.addComponent(smsSenderName);
		this.setComponentAlignment(smsSenderName, Alignment.MIDDLE_CENTER);

		smsProductToken = new TextField();
		smsProductToken.setCaption(bundle.getString("NotificationSettings.productToken")+":");
		// Hover text from the bundle shown on the token box.
		smsProductToken.setDescription(bundle.getString("NotificationSettings.productTokenPopup"));
		smsProductToken.setImmediate(true);
		smsProductToken.setWidth("310px");
		smsProductToken.setHeight("-1px");
		smsProductToken.setNullRepresentation("");
		this.addComponent(smsProductToken);
		this.setComponentAlignment(smsProductToken, Alignment.MIDDLE_CENTER);
		
		smsTestLayout = buildSmsTestLayout();
		this.addComponent(smsTestLayout);
		this.setComponentAlignment(smsTestLayout, Alignment.MIDDLE_CENTER);
		
		// Must run before the listeners below are attached, because this call is what creates
		// btSave and btCancel.
		buttonLayout = buildButtonLayout();
		this.addComponent(buttonLayout);
		this.setComponentAlignment(buttonLayout, Alignment.MIDDLE_CENTER);
		
		// По окончании сборки интерфейса добавляем слушатели.
		btSave.addClickListener(new Button.ClickListener() 
		{
			public void buttonClick(Button.ClickEvent event) 
			{
				// A validation failure becomes a single warning and an early return, so the server
				// is never called with an invalid sender name.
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
				
				// Carries only the two SMS properties and is sent exactly as built.
				NotificationBroadcastParameters parameters = getParameters();
				
				try 
				{
					RmiConnection rService = RmiConnection.getInstance();
					
					rService.updateNotificationBroadcastParameters(parameters);
					
					// Shown only when the update call returns without a RemoteException.
					Notification.show(bundle.getString("NotificationSettings.changedSuccessfully"));
					
				} 
				catch (RemoteException e) 
				{
					// As in the email tab, a remote failure on save is logged and shown.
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

	}

	
	/**
	 * Builds the phone box and the test button in one 310-pixel row (190 plus 110 pixels). The
	 * phone validator is attached once here and stays on the field for the life of the tab.
	 */
	private HorizontalLayout buildSmsTestLayout()
	{
		HorizontalLayout smsTestLayout = new HorizontalLayout();
		smsTestLayout.setMargin(false);
		smsTestLayout.setSpacing(true);
		smsTestLayout.setWidth(310, Unit.PIXELS);
		
		sendTestSmsTo = new TextField();
		sendTestSmsTo.setCaption(bundle.getString("NotificationSettings.testSms.phoneNumber")+":");
		sendTestSmsTo.setImmediate(true);
		sendTestSmsTo.setHeight("-1px");
		sendTestSmsTo.setWidth("190px");
		sendTestSmsTo.addValidator(new PhoneNumberValidator(bundle, false));
		smsTestLayout.addComponent(sendTestSmsTo);
		smsTestLayout.setComponentAlignment(sendTestSmsTo, Alignment.BOTTOM_LEFT);
		
		sendTestSms = new Button(bundle.getString("NotificationSettings.test.sendButton"));
		sendTestSms.setWidth("110px");
		smsTestLayout.addComponent(sendTestSms);
		smsTestLayout.setComponentAlignment(sendTestSms, Alignment.BOTTOM_RIGHT);
		sendTestSms.addClickListener(new Button.ClickListener() 
		{
			public void buttonClick(Button.ClickEvent event) 
			{
				boolean allFieldsAreValid = true;
				
				try 
				{
					// Проверяем поля основных настроек и поля для тестовой отправки SMS сообщения.
					validate();
					// The phone number is checked only after the main settings pass; the first
					// failing field throws.
					sendTestSmsTo.validate();
				}
				catch(Validator.InvalidValueException e) 
				{
					allFieldsAreValid = false;
				}
				
				if(allFieldsAreValid == false)
				{
					// A validation failure on test send is shown with the error notification type,
					// while Save uses a warning.
					Notification.show(bundle.getString("AddControllerWindow.InvalidData"), Notification.Type.ERROR_MESSAGE);
					return;
				}
				
				NotificationBroadcastParameters params = getParameters();
				
				RmiConnection rService = RmiConnection.getInstance();
				
				String testSmsDestination = sendTestSmsTo.getValue();
				
				// An empty phone number ends the handler without any notification.
				if ((testSmsDestination == null) ||testSmsDestination.equals(""))
				{
					return;
				}
				
				try 
				{
					// The outcome of the send comes back as a status value, which the switch below
					// maps to a message; only a RemoteException is caught as an exception.
					SMSStatusCode smsStatusCode = rService.sendTestSms(params, testSmsDestination, bundle.getString("NotificationSettings.testSms.message"));
					
					// Each status produces a notification; ERROR (gateway unreachable or an
					// unexpected answer) is shown as a server error.
					switch(smsStatusCode)
					{
						case OK:
						{
							// The only case shown with the plain notification type; the others are
							// warnings or errors.
							Notification.show(bundle.getString("NotificationSettings.testSms.messageSent"));
							break;
						}
						case INSUFFICIENT_FUNDS :
						{
							Notification.show(bundle.getString("NotificationSettings.testSms.insufficientFunds"), Notification.Type.WARNING_MESSAGE);
							break;
						}
						case INVALID_TOKEN :
						{
							Notification.show(bundle.getString("NotificationSettings.testSms.invalidToken"), Notification.Type.WARNING_MESSAGE);
							break;
						}
						case ERROR :
						{
							Notification.show(bundle.getString("Common.serverError"), Notification.Type.ERROR_MESSAGE);
							break;
						}
					}				
				} 
				catch (RemoteException e) 
				{
					// A remote failure is logged and shown as a server error.
					logger.error("", e);
					Notification.show(bundle.getString("Common.serverError"), Notification.Type.ERROR_MESSAGE);
				}			
			}
		});
		
		return smsTestLayout;
	}
	
	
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
	 * Loads the sender name and token once, at the end of construction. A null value leaves its
	 * box empty. On a RemoteException both boxes stay empty and an error notification is shown.
	 */
	private void setInitialValues()
	{
		RmiConnection rService = RmiConnection.getInstance();
		NotificationBroadcastParameters parameters = null;
		
		try 
		{
			parameters = rService.getNotificationBroadcastParameters();
			
			if(parameters.getSmsSenderName() != null)
			{
				smsSenderName.setValue(parameters.getSmsSenderName());
			}
			
			if(parameters.getSmsProductToken() != null)
			{
				smsProductToken.setValue(parameters.getSmsProductToken());
			}
		}
		catch (RemoteException e) 
		{
			logger.error("", e);
			Notification.show(bundle.getString("Common.errorLoadingData"), Notification.Type.ERROR_MESSAGE);
		}
	}
	
	
	/**
	 * Checks the sender name first, then the token; the first failure throws. This class adds no
	 * validator to the token field.
	 */
	private void validate() throws Validator.InvalidValueException
	{
		smsSenderName.validate();
		smsProductToken.validate();
	}
	
	
	/**
	 * Заполняет объект, содержащий информацию о настройке оповещения пользователей, данными со вкладки "SMS".
	 */
	private NotificationBroadcastParameters getParameters()
	{
		// A new object holding only the SMS properties; values are trimmed, so " Shop " becomes
		// "Shop", which is 4 characters and within the 11-character limit.
		NotificationBroadcastParameters parameters = new NotificationBroadcastParameters();
		parameters.setSmsSenderName(smsSenderName.getValue().trim());
		parameters.setSmsProductToken(smsProductToken.getValue().trim());
		
		return parameters;
	}
	
	
	/**
	 * Изначальный фокус.
	 */
	public void setFocus()
	{
		// Moves focus to the sender name box; unlike the email tab, it does not select the
		// existing text.
		this.smsSenderName.focus();
	}

}// Конец класса SmsTab.
