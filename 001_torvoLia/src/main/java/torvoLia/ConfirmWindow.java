/*
 * Shows a small modal confirmation dialog with a message and two buttons. The constructor stores
 * the message and the button captions, builds the layout, and then attaches a close-only listener
 * to each button. The dialog has no close box and cannot be resized, so the two buttons are the
 * only way to dismiss it from the UI. Acting on the user's answer depends on further listeners
 * attached to the public btYes and btNo fields.
 */
package torvoLia;

import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

public class ConfirmWindow extends Window {

    /**
     - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    Fields
     - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - */
    /**
     VerticalLayout mainLayout;
     */
    private VerticalLayout mainLayout;
    /**
     HorizontalLayout hLayout;
     */
    private HorizontalLayout hLayout;

    /**
     Button btNo;
     */
    public Button btNo;
    /**
     Button btYes;
     */
    public Button btYes;
    /**
     Label lbMessage;
     */
    private Label lbMessage;
    /**
     Text of message
     */
    private String message;
    /**
     Text of Yes button
     */
    private String yes;
    /**
     Text of No button
     */
    private String no;


    /**
    -----------------------------------------------------------------------------
    Constructors
    -----------------------------------------------------------------------------
    */
    public ConfirmWindow(String name, String message, String yes, String no){
        super(name);
        center();
        // These values must be stored before buildMainLayout runs, because it reads message, yes
        // and no to fill the label and the button captions.
        this.message = message;
        this.yes = yes;
        this.no = no;
        setModal(true);
        setResizable(false);

        // Build Main layout
        buildMainLayout();
        // buildMainLayout also assigns btYes and btNo. It must therefore run before the listeners
        // below are attached, or those calls would hit null fields.
        setContent(mainLayout);

        // With the close box removed, the window can only be dismissed by one of the two buttons.
        setClosable(false);

        btNo.addClickListener(new Button.ClickListener() {
            @Override
            public void buttonClick(Button.ClickEvent event) {
                close();
            }
        });

        // Like btNo's listener, this one only closes the window and does not record which button
        // was pressed.
        btYes.addClickListener(new Button.ClickListener() {
            @Override
            public void buttonClick(Button.ClickEvent event) {
                close();
            }
        });
    }

    private VerticalLayout buildMainLayout() {
        // common part: create layout
        mainLayout = new VerticalLayout();
        mainLayout.setImmediate(false);
        mainLayout.setWidth(100, Unit.PERCENTAGE);
        // A height of -1px means an undefined height, so the layout grows to fit the label and the
        // button row.
        mainLayout.setHeight("-1px");
        mainLayout.setMargin(true);
        mainLayout.setSpacing(true);

        // top-level component properties
        setWidth("230px");
        // The window has a fixed 230px width and an undefined height, so it sizes itself to its
        // content vertically.
        setHeight("-1px");

        // lbMessage
        lbMessage = new Label();
        lbMessage.setImmediate(false);
        lbMessage.setWidth("100.0%");
        lbMessage.setHeight("-1px");
        lbMessage.setValue(message);
        mainLayout.addComponent(lbMessage);
        mainLayout.setComponentAlignment(lbMessage, Alignment.TOP_CENTER);

        // hLayout
        hLayout = buildHLayout();
        mainLayout.addComponent(hLayout);


        return mainLayout;
    }

    private HorizontalLayout buildHLayout() {
        // common part: create layout
        hLayout = new HorizontalLayout();
        hLayout.setImmediate(false);
        hLayout.setWidth("100.0%");
        hLayout.setHeight("-1px");
        // MarginInfo takes top, right, bottom and left in that order, so only a top margin
        // separates the buttons from the message.
        hLayout.setMargin(new MarginInfo(true, false, false, false));
        hLayout.setSpacing(true);

        // btYes
        btYes = new Button();
        btYes.setCaption(yes);
        btYes.setImmediate(true);
        btYes.setWidth("80px");
        btYes.setHeight("-1px");
        hLayout.addComponent(btYes);
        hLayout.setComponentAlignment(btYes, Alignment.TOP_LEFT);

        // btNo
        btNo = new Button();
        btNo.setCaption(no);
        btNo.setImmediate(true);
        btNo.setWidth("80px");
        btNo.setHeight("-1px");
        hLayout.addComponent(btNo);
        // In the full-width row, Yes sits at the left edge and No at the right edge.
        hLayout.setComponentAlignment(btNo, Alignment.TOP_RIGHT);

        return hLayout;
    }


}
