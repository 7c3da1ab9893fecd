package braranex.example;

import braranex.xervlet.Xervlet;

/**
 * The example command: greets the name it gets as a request parameter.
 */
public class Hello extends Xervlet {

    public void execute() {
        String name = req.getParameter("name");
        if (name == null || name.trim().length() == 0)
            showError("Please give a name, e.g. ?commHello=1&name=Ann");
        else
            display("Hello " + name + "!");
    }
}
