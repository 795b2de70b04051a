/*
 * Shows a modal, fixed-width window with a non-selectable user table and two buttons: one opens an
 * AddUserWindow, the other closes this window. Filling the table is handed to a TableUsers object
 * built around the raw Table. Its refresh is hooked to the add window's OK button, so a new user
 * shows up after confirming.
 */
package torvoLia;

import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Table;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.util.Locale;
import java.util.ResourceBundle;

import table.TableUsers;

public class UsersWindow extends Window {
	
	private static final long serialVersionUID = 1L;
        private VerticalLayout mainLayout;
	private VerticalLayout verticalLayoutUsers;
	private HorizontalLayout buttonLayout;
	private Button btClose;
	private Button btNewUser;
	private Table tbUsers;
	private TableUsers tbUsr;
        private Locale locale;
        private ResourceBundle bundle;
	
	public UsersWindow(ResourceBundle bundl) {
		
		super(bundl.getString("UserWindow.caption")); // Set window caption
                // The field must be set before buildVerticalLayoutUsers runs, because that method
                // reads all its captions from it.
                bundle = bundl;
		// Do what ever is needed to make this window representable
                this.setModal(true);
		this.setResizable(false);
		center();
        
		// Some basic content for this window
		mainLayout = buildVerticalLayoutUsers();
                
                // TableUsers is created only after the layout is built, because tbUsers is
                // assigned inside buildVerticalLayoutUsers and would still be null before it.
                tbUsr = new TableUsers(tbUsers,bundle);
		setWidth("400px");
		setContent(mainLayout);
				
		// The listeners are attached after building, since the buttons exist only once
		// buildHLButtons has run.
		btNewUser.addClickListener(new Button.ClickListener(){
			public void buttonClick(Button.ClickEvent event) {
				AddUserWindow w = new AddUserWindow(bundle);
				// A fresh AddUserWindow is created on each click, and this extra listener on its
				// OK button refreshes this window's table.
				w.getBtOk().addClickListener(new Button.ClickListener(){
					public void buttonClick(Button.ClickEvent event) {
						tbUsr.refresh();
					}
				});
				UI.getCurrent().addWindow(w);
			}
		});
		
		btClose.addClickListener(new Button.ClickListener(){
			public void buttonClick(Button.ClickEvent event) {
				close();
			}
		});
	}  

        public Locale getLocale() {
            return locale;
        }
        
	private VerticalLayout buildVerticalLayoutUsers() {
		verticalLayoutUsers = new VerticalLayout();
		// The layout is returned and becomes mainLayout, so both fields point to the same object.
		verticalLayoutUsers.setCaption(bundle.getString("UserWindow.caption"));
		verticalLayoutUsers.setImmediate(false);
		verticalLayoutUsers.setWidth("100.0%");
		verticalLayoutUsers.setHeight("-1px");
		verticalLayoutUsers.setMargin(true);
		verticalLayoutUsers.setSpacing(true);
                
		tbUsers = new Table();
		tbUsers.setImmediate(false);
		tbUsers.setWidth("100.0%");
		tbUsers.setHeight("200px");
		tbUsers.setSelectable(false);
		verticalLayoutUsers.addComponent(tbUsers);
				
		buttonLayout = buildHLButtons();
		verticalLayoutUsers.addComponent(buttonLayout);
		verticalLayoutUsers.setComponentAlignment(buttonLayout, Alignment.TOP_CENTER);
		
		return verticalLayoutUsers;
	}

	private HorizontalLayout buildHLButtons() {
		buttonLayout = new HorizontalLayout();
		buttonLayout.setImmediate(false);
		buttonLayout.setWidth("100.0%");
		buttonLayout.setHeight("-1px");
		// MarginInfo takes top, right, bottom, left, so only a top margin separates the buttons
		// from the table.
		buttonLayout.setMargin(new MarginInfo(true, false, false, false));
		
		btNewUser = new Button();
		btNewUser.setCaption(bundle.getString("UserWindow.btNewUser.caption"));
		btNewUser.setImmediate(true);
		btNewUser.setWidth("160px");
		btNewUser.setHeight("-1px");
		buttonLayout.addComponent(btNewUser);
		// Within the full-width row, the new-user button sits at the left edge and the close
		// button at the right.
		buttonLayout.setComponentAlignment(btNewUser, Alignment.TOP_LEFT);
		
		btClose = new Button();
		btClose.setCaption(bundle.getString("UserWindow.btClose.caption"));
		btClose.setImmediate(true);
		btClose.setWidth("160px");
		btClose.setHeight("-1px");
		buttonLayout.addComponent(btClose);
		buttonLayout.setComponentAlignment(btClose, Alignment.TOP_RIGHT);
		
		return buttonLayout;
	}
}
