package torvoLia.softwareSettingsTabs;

import com.vaadin.data.Property;
import com.vaadin.data.Validator;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.data.util.ObjectProperty;
import com.vaadin.data.util.converter.StringToIntegerConverter;
import com.vaadin.data.validator.StringLengthValidator;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.ui.AbstractSelect;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.PasswordField;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import connect.RmiConnection;

import databaseEnums.AvailableDatabases;
import databaseEnums.SQLServerAuthenticationMethodEnum;

import entity.configuratorDB.DesktopApplicationDB;
import entity.configuratorDB.SQLServerAuthenticationMethod;

import exception.NotEnoughPermissionsException;

import java.rmi.RemoteException;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import torvoLia.SoftwareSettingsWindow;

import org.apache.log4j.Logger;

import validation.FilePathValidator;
import validation.IpValidator;
import validation.PortValidator;

/**
 * Макет вкладки "Подключение к базе данных"
 *
 */
public class DatabaseSettingsLayout extends VerticalLayout {

	/**
	 * Log4j logger
	 */
	private static final Logger logger = Logger.getLogger(DatabaseSettingsLayout.class);
	/**
	 * One pixel width is shared by every field, the caption and the buttons, so the column lines
	 * up.
	 */
	private static final int FIELD_WIDTH = 240;
	
	private ResourceBundle bundle;
	private SoftwareSettingsWindow parent;
	
	private Label layoutCaption;				//заголовок
	private VerticalLayout mainLayout;
	private VerticalLayout fieldLayout;			//расположение полей
	private HorizontalLayout buttonLayout;		//расположение кнопок
	private Button btTestConnection;			//кнопка "Проверить соединение с базой данных"
	private Button btConnect;					//кнопка "Подключиться к базе данных"
	
	//поля для ввода настроек, используемые всеми СУБД
	private TextField tfDBName;						//имя базы данных
	private TextField tfDBUserName;					//логин для подключения к базе данных
	private PasswordField tfDBUserPassword;			//пароль для подключения к базе данных
	
	private TextField tfAccessFilePath;				//полный путь к файлу базы данных MS Access

	
	//поля для ввода настроек, используемые всеми СУБД типа "Сервер клиент"
	private TextField tfDBServerPort;					//порт базы данных
	private TextField tfDBServerIP;						//ip-адрес сервера базы данных

	private ComboBox cbAuthenticationType;		//поле для вывода способа аутентификации для MS SQL Server
	
	private DesktopApplicationDB originalDB;				//текущие значения настроек базы данных
	/**
	 * Only the fields for the active database type exist; the other type's fields are set to null.
	 * gatherDatabaseData reads only the fields for selectedDatabase, so this value must always
	 * match the field set that is on screen. The default matches addSQLServerFields, which the
	 * constructor calls.
	 */
	private AvailableDatabases selectedDatabase = AvailableDatabases.MS_SQL_SERVER;		//выбранная база данных
	
	//список способов аутентификации MS SQL Server
	private List<SQLServerAuthenticationMethod> sqlServerAuthenticationMethods = null;	
	
	//value-коллекция, используемая для привязывания введённых значений к полям для ввода
	
	//MS SQL специфичные поля
	private ObjectProperty<String> sqlServerIpProperty = new ObjectProperty<String>("");	//ip-адрес
	/**
	 * This starts at 0 and is replaced with the loaded port, or with null when the stored port is
	 * 0.
	 */
	private ObjectProperty<Integer> sqlServerPortProperty = new ObjectProperty<Integer>(0);
	private ObjectProperty<String> sqlServerDatabaseName = new ObjectProperty<String>("");
	private ObjectProperty<String> sqlServerUserName = new ObjectProperty<String>("");
	private ObjectProperty<String> sqlServerUserPassword = new ObjectProperty<String>("");
	//MS Access специфичные поля
	private ObjectProperty<String> msAccessFilePath = new ObjectProperty<String>("/Volumes/Macintosh HD/Users/user/Dropbox/transfer/HXData.mdb");
	
	/**
	 * Конструктор
	 * @param bundle пачка ресурсов текущей локации пользователя
	 */
	public DatabaseSettingsLayout(ResourceBundle bundle, SoftwareSettingsWindow parent) {
		this.bundle = bundle;
		this.parent = parent;
		
		//настройки формы
		setWidth(null);
		setHeight(100, Unit.PERCENTAGE);
		setMargin(new MarginInfo(false, false, true, false));
		setSpacing(true);
		
		// buildMainLayout must run first, because setInitialValues fills fieldLayout, which is
		// created there. btTestConnection and btConnect are only created inside setInitialValues
		// (through addSQLServerFields), or in the catch below when loading fails before that, so
		// the click listeners below have to be attached after this call.
		buildMainLayout();		//построение главного макета
		
		//заполнение начальными значениями полей для ввода
		try {
			setInitialValues();
		} catch (RemoteException e) {
			// A loading failure is logged and shown, but the form is still built and added.
			logger.error("", e);
			Notification.show( bundle.getString("Common.errorLoadingData"), Notification.Type.ERROR_MESSAGE );
			addSQLServerFields();
		}
		
		addComponent(mainLayout);
		setComponentAlignment(mainLayout, Alignment.MIDDLE_CENTER);
		
		//слушатель нажатия на кнопку "Проверить соединение с базой данных"
		btTestConnection.addClickListener( new Button.ClickListener() {
			public void buttonClick( Button.ClickEvent event ) {
				testConnection();
			}
		});
		
		
		//слушатель нажатия на кнопку "Подключиться к базе данных"
		btConnect.addClickListener(new Button.ClickListener() {
			
			@Override
			public void buttonClick(Button.ClickEvent event) {
				try {
					saveDatabaseSettingsAndConnect();
					// These messages read the field rather than the constructor argument, so they
					// follow refreshLanguage.
					Notification.show( DatabaseSettingsLayout.this.bundle.getString("DBSettingsWindow.connectedSuccessfully") );
				} catch (Validator.InvalidValueException e ) {
					Notification.show( DatabaseSettingsLayout.this.bundle.getString("AddControllerWindow.InvalidData"), Notification.Type.WARNING_MESSAGE );
				} catch (SQLException e) {
					Notification.show( DatabaseSettingsLayout.this.bundle.getString("DBSettingsWindow.errorConnectingToTheDatabase"), Notification.Type.WARNING_MESSAGE );
				} catch (NotEnoughPermissionsException e) {
					Notification.show( DatabaseSettingsLayout.this.bundle.getString("DBSettingsWindow.notEnoughPermissions"), Notification.Type.WARNING_MESSAGE );
				} catch (RemoteException e) {
					Notification.show( DatabaseSettingsLayout.this.bundle.getString("Common.serverError") + ". " + DatabaseSettingsLayout.this.bundle.getString("Common.cannotUpdate"), Notification.Type.ERROR_MESSAGE );
				}
			}
		});
	}
	
	

	/**
	 * Метод построения главного макета
	 * @return основной VerticalLayout
	 */
	private VerticalLayout buildMainLayout() {
		// common part: create layout
		mainLayout = new VerticalLayout();
		mainLayout.setImmediate(false);
		mainLayout.setWidth("100%");
		// "-1px" gives an undefined height, so the layout grows with its content.
		mainLayout.setHeight("-1px");
		mainLayout.setMargin(false);
		mainLayout.setSpacing(true);
		
		fieldLayout = new VerticalLayout();
		fieldLayout.setImmediate(false);
		fieldLayout.setWidth("100%");
		fieldLayout.setHeight("-1px");
		fieldLayout.setMargin(false);
		fieldLayout.setSpacing(true);
		
		// заголовок "Подключение к базе данных"
		layoutCaption = new Label(bundle.getString("DBSettingsWindow.caption"));
		layoutCaption.setWidth(FIELD_WIDTH, Unit.PIXELS);
		layoutCaption.setHeight(null);
		layoutCaption.addStyleName("settings-column-caption");
		
		mainLayout.addComponent(layoutCaption);
		mainLayout.setComponentAlignment(layoutCaption, Alignment.TOP_CENTER);
		
		// These run after the constructor's setWidth and setHeight and override them: full width,
		// and a height set by the content.
		setWidth(100, Unit.PERCENTAGE);
		setHeight("-1px");
		
		mainLayout.addComponent(fieldLayout);
		mainLayout.setComponentAlignment(fieldLayout, Alignment.TOP_CENTER);
		
		return mainLayout;
	}
	
	
	/**
	 * Проверка соединения с базой данных
	 */
	private void testConnection() {
		try {
			DesktopApplicationDB desktopApplicationDB = gatherDatabaseData();		//сбор данных
			
			//получение ссылки на удалённый сервис
			RmiConnection rService = RmiConnection.getInstance();
			
			// Every failure of the remote test is logged and reported as a failed connection.
			// Validation errors are raised earlier, by gatherDatabaseData, and reach the outer
			// catch as a warning.
			try {
				rService.testConnection( desktopApplicationDB );
				
				Notification.show( bundle.getString("DBSettingsWindow.connectedSuccessfully") );
			} catch( Exception e ) {
				logger.error("", e);
				Notification.show( bundle.getString("DBSettingsWindow.cannotConnect"), Notification.Type.ERROR_MESSAGE );
			}
		} catch( Validator.InvalidValueException e ) {
			Notification.show( bundle.getString("AddControllerWindow.InvalidData"), Notification.Type.WARNING_MESSAGE );
		}
	}
	
	
	/**
	 * Заполнение начальными значениями полей для ввода настроек программы
	 * @throws RemoteException
	 */
	private void setInitialValues() throws RemoteException {
		//получение ссылки на удалённый сервис
		RmiConnection rService = RmiConnection.getInstance();
		
		//получение настроек подключения к базе данных
		List<DesktopApplicationDB> desktopApplicationDBList = rService.getDesktopApplicationDatabases();

		//получение списка с различными способами аутентификации для MS SQL Server
		sqlServerAuthenticationMethods = rService.getSQLServerAuthenticationMethods();
		
		originalDB = null;
		for( DesktopApplicationDB db : desktopApplicationDBList ) {
			// Only the first MS SQL Server entry is kept. If there is none, originalDB stays null
			// and the fields keep their defaults.
			if( db.getRdbmsName().equals( "MS SQL Server" ) ) {		//если получен MS SQL Server, запомнить
				originalDB = db;
				break;
			}
		}
		
		// The fields must exist before the loaded values are applied, because cbAuthenticationType
		// is used right below.
		addSQLServerFields();

		if( originalDB != null ) {
			
			SQLServerAuthenticationMethod selectedMethod = null;
			for( SQLServerAuthenticationMethod method : sqlServerAuthenticationMethods ) {
				if( method.getId() == originalDB.getSqlServerAuthenticationMethodId() ) {
					selectedMethod = method;
				}
			}
			// This replaces the default chosen in setSQLServerAuthenticationMethods with the
			// stored method. The loop above has no break, so if several methods share the id, the
			// last one wins.
			cbAuthenticationType.setValue(selectedMethod);		//способ аутентификации
			
			//ip-адрес
			String serverIp = originalDB.getDbServerIp();
			sqlServerIpProperty.setValue( serverIp == null ? "" : serverIp );	
			//порт
			int port = originalDB.getDbServerPort();
			// A stored port of 0 becomes null, and the port field shows null as an empty string
			// (see setNullRepresentation). gatherDatabaseData maps null back to 0, so 0 survives a
			// load and save without change.
			sqlServerPortProperty.setValue( port != 0 ? port : null );
			
			String databaseName = originalDB.getDatabaseName();
			sqlServerDatabaseName.setValue( databaseName == null ? "" : databaseName );
			//имя пользователя
			String userName = originalDB.getDbUserName();
			sqlServerUserName.setValue( userName == null ? "" : userName ); 
			//пароль
			String password = originalDB.getDbUserPassword();
			sqlServerUserPassword.setValue( password == null ? "" : password ); 
		}
	}
	
	/**
	 * Добавление полей для ввода настроек подключения к MS SQL Server
	 */
	private void addSQLServerFields() {
		//очистка от предыдущих компонентов
		fieldLayout.removeAllComponents();
		
		// The MS Access field is dropped while the SQL Server fields are shown.
		tfAccessFilePath = null;	//поле для ввода пути к файлу MS Access
		
		//ip-адрес сервера MS SQL Server
		tfDBServerIP = new TextField();		
		tfDBServerIP.setCaption( bundle.getString( "Common.IPAddress" ) + ":" );
		tfDBServerIP.setImmediate(false);
		tfDBServerIP.setWidth(FIELD_WIDTH, Unit.PIXELS);
		tfDBServerIP.setHeight("-1px");
		fieldLayout.addComponent(tfDBServerIP);
		fieldLayout.setComponentAlignment(tfDBServerIP, Alignment.TOP_CENTER);
		
		tfDBServerIP.setImmediate( true );
		tfDBServerIP.setPropertyDataSource( sqlServerIpProperty );
		tfDBServerIP.addValidator( new IpValidator( bundle ) );
		
		
		/*
		 * Работа с целочисельными значениями без запятых
		 * Использую для избежания запятых для разделения тысячных
		 */
		StringToIntegerConverter plainIntegerConverter = new StringToIntegerConverter() {
            // Grouping is turned off so that a port such as 1433 is shown and parsed as "1433". In
            // the ru-RU locale set on the port field it would otherwise get a thousands separator.
            @Override
            protected NumberFormat getFormat(Locale locale) {
                NumberFormat format = super.getFormat(locale);
                format.setGroupingUsed(false);
                return format;
            }
        };
		
		//порт MS SQL Server
		tfDBServerPort = new TextField();
		tfDBServerPort.setCaption( bundle.getString( "Common.port" ) + ":" );
		tfDBServerPort.setImmediate(false);
		tfDBServerPort.setWidth(FIELD_WIDTH, Unit.PIXELS);
		tfDBServerPort.setHeight("-1px");
		tfDBServerPort.setPropertyDataSource( sqlServerPortProperty );
		tfDBServerPort.setConverter( plainIntegerConverter );
		// This message is shown when the text cannot be converted to an integer, before
		// PortValidator runs.
		tfDBServerPort.setConversionError( bundle.getString( "Validation.invalidPort" ) );
		tfDBServerPort.addValidator( new PortValidator( bundle, false ) );
		tfDBServerPort.setImmediate( true );
		tfDBServerPort.setNullRepresentation("");
		tfDBServerPort.setLocale( new Locale("ru", "RU") );
		fieldLayout.addComponent(tfDBServerPort);
		fieldLayout.setComponentAlignment(tfDBServerPort, Alignment.TOP_CENTER);
		
		//имя базы данных
		tfDBName = new TextField();
		tfDBName.setCaption( bundle.getString("DBSettingsWindow.tfDBName.caption") + ":" );
		tfDBName.setImmediate(false);
		tfDBName.setWidth(FIELD_WIDTH, Unit.PIXELS);
		tfDBName.setHeight("-1px");
		// A minimum length of 1 rejects an empty name, and null is rejected too.
		tfDBName.addValidator( new StringLengthValidator( bundle.getString("Validation.fieldCannotBeEmpty"), 1, Integer.MAX_VALUE, false ) );
		fieldLayout.addComponent(tfDBName);
		fieldLayout.setComponentAlignment(tfDBName, Alignment.TOP_CENTER);
		
		tfDBName.setPropertyDataSource( sqlServerDatabaseName );
		
		//поле для ввода логина
		tfDBUserName = new TextField();
		tfDBUserName.setCaption( bundle.getString("DBSettingsWindow.tfDBUserName.caption") + ":" );
		tfDBUserName.setImmediate(false);
		tfDBUserName.setWidth(FIELD_WIDTH, Unit.PIXELS);
		tfDBUserName.setHeight("-1px");
		tfDBUserName.addValidator( new StringLengthValidator( bundle.getString( "Validation.msSqlCredentials" ) ) );
		tfDBUserName.setPropertyDataSource( sqlServerUserName );
		
		
		//поле для ввода пароля
		tfDBUserPassword = new PasswordField();
		tfDBUserPassword.setCaption( bundle.getString("DBSettingsWindow.tfDBUserPassword.caption") + ":" );
		tfDBUserPassword.setImmediate(false);
		tfDBUserPassword.setWidth(FIELD_WIDTH, Unit.PIXELS);
		tfDBUserPassword.setHeight("-1px");
		tfDBUserPassword.addValidator( new StringLengthValidator( bundle.getString( "Validation.msSqlCredentials" ) ) );
		tfDBUserPassword.setPropertyDataSource( sqlServerUserPassword );
		
		
		//поле для выбора способа аутентификации
		cbAuthenticationType = new ComboBox( bundle.getString( "DBSettingsWindow.sqlServer.authenticationType.caption" ) + ":" );
		// Typing, new items and empty selection are all disabled, so the value is always one of
		// the loaded authentication methods.
		cbAuthenticationType.setTextInputAllowed(false);
		cbAuthenticationType.setNewItemsAllowed(false);
		cbAuthenticationType.setNullSelectionAllowed(false);
		cbAuthenticationType.addValueChangeListener(new Property.ValueChangeListener() {
			@Override
			public void valueChange(Property.ValueChangeEvent valueChangeEvent) {
				SQLServerAuthenticationMethod authMethod = (SQLServerAuthenticationMethod)valueChangeEvent.getProperty().getValue();
				SQLServerAuthenticationMethodEnum authMethodEnum = SQLServerAuthenticationMethodEnum.getByName( authMethod.getName() );
				if( authMethodEnum == SQLServerAuthenticationMethodEnum.WINDOWS_AUTHENTICATION ) {		//если выбрана виндовая аутентификация
					tfDBUserName.setEnabled(false);		//закрыть поле для ввода имени пользователя
					tfDBUserPassword.setEnabled(false);	//закрыть поле для ввода пароля
					
					// The data sources are detached before the fields are cleared, so setValue("")
					// empties only the widgets and leaves the stored login and password in the
					// properties. Switching back to another method rebinds the properties and
					// shows those values again.
					tfDBUserName.setPropertyDataSource(null);
					tfDBUserPassword.setPropertyDataSource(null);
					
					tfDBUserName.setValue("");
					tfDBUserPassword.setValue("");
				} else {
					tfDBUserName.setEnabled(true);		//открыть поле для ввода имени пользователя
					tfDBUserPassword.setEnabled(true);	//открыть поле для ввода пароля
					
					tfDBUserName.setPropertyDataSource(sqlServerUserName);
					tfDBUserPassword.setPropertyDataSource(sqlServerUserPassword);
				}
			}
		});
		// Captions come from the bean property "name" of each SQLServerAuthenticationMethod in the
		// container.
		cbAuthenticationType.setItemCaptionMode( AbstractSelect.ItemCaptionMode.PROPERTY );
		cbAuthenticationType.setItemCaptionPropertyId( "name" );
		cbAuthenticationType.setWidth(FIELD_WIDTH, Unit.PIXELS);
		cbAuthenticationType.setHeight("-1px");
		fieldLayout.addComponent(cbAuthenticationType);
		fieldLayout.setComponentAlignment(cbAuthenticationType, Alignment.TOP_CENTER);
		
		fieldLayout.addComponent(tfDBUserName);
		fieldLayout.setComponentAlignment(tfDBUserName, Alignment.TOP_CENTER);
		
		fieldLayout.addComponent(tfDBUserPassword);
		fieldLayout.setComponentAlignment(tfDBUserPassword, Alignment.TOP_CENTER);
		
		
		//кнопка проверки соединения с базой данных
		HorizontalLayout testConnectionWrapper = new HorizontalLayout();
		testConnectionWrapper.setWidth(null);
		testConnectionWrapper.setHeight(null);
		testConnectionWrapper.setMargin( new MarginInfo( true, false, false, false ) );
		btTestConnection = new Button();
		btTestConnection.setCaption( bundle.getString( "DBSettingsWindow.testConnection" ) );
		btTestConnection.setImmediate(true);
		btTestConnection.setWidth(FIELD_WIDTH, Unit.PIXELS);
		btTestConnection.setHeight("-1px");
		testConnectionWrapper.addComponent(btTestConnection);
		testConnectionWrapper.setComponentAlignment(btTestConnection, Alignment.TOP_CENTER);
		fieldLayout.addComponent( testConnectionWrapper );
		fieldLayout.setComponentAlignment( testConnectionWrapper, Alignment.TOP_CENTER );
		
		//кнопка подключения к базе данных
		HorizontalLayout connectWrapper = new HorizontalLayout();
		connectWrapper.setWidth(null);
		connectWrapper.setHeight(null);
		connectWrapper.setMargin( new MarginInfo( true, false, false, false ) );
		btConnect = new Button();
		btConnect.setCaption( bundle.getString( "Common.connect" ) );
		btConnect.setImmediate(true);
		btConnect.setWidth(FIELD_WIDTH, Unit.PIXELS);
		btConnect.setHeight("-1px");
		
		connectWrapper.addComponent(btConnect);
		connectWrapper.setComponentAlignment(btConnect, Alignment.TOP_CENTER);
		fieldLayout.addComponent( connectWrapper );
		fieldLayout.setComponentAlignment( connectWrapper, Alignment.TOP_CENTER );
		
		setSQLServerAuthenticationMethods();	//заполнение способов аутентификации
	}
	
	
	/**
	 * Добавление полей для ввода настроек подключения к MS Access
	 */
	private void addMSAccessFields() {
		//очистка от предыдущих компонентов
		fieldLayout.removeAllComponents();
		
		// While the MS Access field is shown, the SQL Server fields are null. refreshLanguage and
		// the SQL Server branch of gatherDatabaseData must not run in this state.
		tfDBServerIP = null;		//поле для ввода ip-адреса
		tfDBServerPort = null;		//поле для ввода порта MS SQL Server
		tfDBName = null;			//поле для ввода имени базы данных
		tfDBUserName = null;		//поле для ввода логина
		tfDBUserPassword = null;	//поле для ввода пароля
		//поле для ввода полного пути к файлу MS Access
		tfAccessFilePath = new TextField();
		tfAccessFilePath.setCaption( bundle.getString( "DBSettingsWindow.tfAccessFilePath.caption" ) );
		tfAccessFilePath.setImmediate(false);
		tfAccessFilePath.setWidth(FIELD_WIDTH, Unit.PIXELS);
		tfAccessFilePath.setHeight("-1px");
		tfAccessFilePath.setPropertyDataSource(msAccessFilePath);
		tfAccessFilePath.addValidator( new FilePathValidator( bundle ) );
		fieldLayout.addComponent(tfAccessFilePath);
		fieldLayout.setComponentAlignment(tfAccessFilePath, Alignment.TOP_CENTER);
	}
	
	
	/**
	 * Выгрузка способов аутентификации SQL Server и размещение в поле для ввода
	 */
	private void setSQLServerAuthenticationMethods() {
		RmiConnection rService = RmiConnection.getInstance();
		try {
			sqlServerAuthenticationMethods = rService.getSQLServerAuthenticationMethods();
			//поместить в контейнер
			BeanItemContainer<SQLServerAuthenticationMethod> authenticationMethodContainer = new BeanItemContainer<SQLServerAuthenticationMethod>(
					SQLServerAuthenticationMethod.class, sqlServerAuthenticationMethods);
			
			//добавить новый источник данных
			cbAuthenticationType.setContainerDataSource( authenticationMethodContainer );

			//по умолчанию выбрана аутентификация SQL Server
			cbAuthenticationType.setValue( sqlServerAuthenticationMethods.get(1) );	
		} catch (RemoteException e) {
			logger.error("", e);
			Notification.show( bundle.getString( "Common.errorLoadingData" ), Notification.Type.ERROR_MESSAGE );
		}
	}
	

	/**
	 * Сохранение изменений в параметрах базы данных
	 * @throws InvalidValueException ошибка валидации
	 * @throws RemoteException ошибка соединения
	 * @throws NotEnoughPermissionsException Исключение, возникающее вследствие отсутствия необходимых прав доступа
	 * @throws SQLException ошибка подключения к базе данных
	 */
	public void saveDatabaseSettingsAndConnect() throws RemoteException, SQLException, NotEnoughPermissionsException {
		//получение ссылки на удалённый сервис
		RmiConnection rService = RmiConnection.getInstance();
		
		DesktopApplicationDB desktopApplicationDB = gatherDatabaseData();	//сбор введённых данных
		
		rService.updateDesktopApplicationDBInfo( desktopApplicationDB );
	}
	


	/**
	 * Сборка введённых данных
	 * @return DesktopApplicationDB объект с данными о настройках подключения к базе данных
	 * @throws InvalidValueException ошибка валидации
	 */
	private DesktopApplicationDB gatherDatabaseData() {
		DesktopApplicationDB desktopApplicationDB = new DesktopApplicationDB();
		desktopApplicationDB.setRdbmsName( selectedDatabase.getName() );	//название базы данных
		
		if( selectedDatabase == AvailableDatabases.MS_ACCESS ) {
			// validate() throws Validator.InvalidValueException. The button handlers catch it and
			// show the invalid-data warning.
			tfAccessFilePath.validate();
			desktopApplicationDB.setAccessDBFilePath( msAccessFilePath.getValue() );
		} else if( selectedDatabase == AvailableDatabases.MS_SQL_SERVER ) {
			tfDBServerIP.validate();
			tfDBServerPort.validate();
			tfDBName.validate();
			desktopApplicationDB.setDbServerIp( sqlServerIpProperty.getValue() );	//ip-адрес
			int dbPort = 0;
			// An empty port field leaves the property null, and it is sent as 0.
			if( sqlServerPortProperty.getValue() != null ) {
				// Unboxes the Integer held by the property.
				dbPort = sqlServerPortProperty.getValue();
			}
			desktopApplicationDB.setDbServerPort( dbPort );		//порт
			desktopApplicationDB.setDatabaseName( sqlServerDatabaseName.getValue() );		//имя базы данных
			
			//сбор информации о способе аутентификации
			SQLServerAuthenticationMethod sqlServerAuthMethod = (SQLServerAuthenticationMethod)cbAuthenticationType.getValue();
			int sqlServerAuthMethodId = sqlServerAuthMethod.getId();
			desktopApplicationDB.setSqlServerAuthenticationMethodId(sqlServerAuthMethodId);
			
			//сбор информации о пользователе
			if( desktopApplicationDB.getSqlServerAuthenticationMethodId() == 1 ) {	//если аутентификация Windows
				desktopApplicationDB.setDbUserName("");
				desktopApplicationDB.setDbUserPassword("");
			} else {
				desktopApplicationDB.setDbUserName( sqlServerUserName.getValue() );		//логин
				desktopApplicationDB.setDbUserPassword( sqlServerUserPassword.getValue() );	//пароль
			}
		} else {
			Notification.show( bundle.getString( "AddControllerWindow.InvalidData" ), Notification.Type.WARNING_MESSAGE );
			throw new IllegalArgumentException("Invalid data");
		}
		return desktopApplicationDB;
	}
	
	


	/**
	 * Смена языка
	 * @param bundle новая пачка строк для соответствия добавленному языку
	 */
	public void refreshLanguage( ResourceBundle bundle ) {
		// The SQL Server fields are dereferenced without checks, so this method can only be called
		// while they are on screen.
		this.bundle = bundle;
		
		layoutCaption.setValue(bundle.getString( "DBSettingsWindow.caption" ));		// заголовок
		tfDBServerIP.setCaption(	this.bundle.getString( "Common.IPAddress" ) + ":" );
		tfDBServerPort.setCaption( this.bundle.getString( "Common.port" ) + ":" );
		tfDBName.setCaption( this.bundle.getString( "DBSettingsWindow.tfDBName.caption" ) + ":" );
		tfDBUserName.setCaption( this.bundle.getString( "DBSettingsWindow.tfDBUserName.caption" ) + ":" );
		tfDBUserPassword.setCaption( this.bundle.getString( "DBSettingsWindow.tfDBUserPassword.caption" ) + ":" );
		cbAuthenticationType.setCaption( this.bundle.getString( "DBSettingsWindow.sqlServer.authenticationType.caption" ) + ":" );
		btTestConnection.setCaption( bundle.getString( "DBSettingsWindow.testConnection" ) );
		btConnect.setCaption( bundle.getString( "Common.connect" ) );
	}

	
	/**
	 * Проверка, изменились ли параметры подключения к базе данных
	 * @return true если настройки были изменены, иначе false
	 */
	public boolean databaseSettingsHaveChanged() {
		// Validation exceptions from gatherDatabaseData propagate to the caller of this method.
		DesktopApplicationDB desktopApplicationDB = gatherDatabaseData();	//сбор данных из полей
		return !desktopApplicationDB.equals(originalDB);
	}
}
