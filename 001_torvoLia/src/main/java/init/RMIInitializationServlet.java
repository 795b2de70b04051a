/*
 * Empty HttpServlet subclass that adds no behaviour of its own.
 */
package init;

import javax.servlet.http.HttpServlet;

public class RMIInitializationServlet extends HttpServlet {

}
