/*
 * The example bundle: registers the Calculator service, exported over JSON-RPC as
 * "example.calculator".
 */
package example;

import com.zalnoren.mbs.services.remote.json.RemoteServiceException;

import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Serves as both the bundle activator and the Calculator implementation, so start registers this
 * same object as the service.
 */
public class ExampleActivator implements BundleActivator, Calculator {

    public void start(BundleContext context) {
        Hashtable props = new Hashtable();

        // The pid is the first part of every "pid/method" call name, "*" exports each interface
        // the service is registered under, and the method list gives the full call names.
        props.put("service.pid", "example.calculator");
        props.put("service.exported.interfaces", new String[] { "*" });
        props.put("remote.exported.methods", new String[] { "example.calculator/add", "example.calculator/greet",
            "example.calculator/divide", "example.calculator/midpoint" });
        context.registerService(Calculator.class.getName(), this, props);
    }

    /**
     * Nothing to undo here: the framework unregisters the service when the bundle stops.
     */
    public void stop(BundleContext context) {}

    public int add(int a, int b) {
        return a + b;
    }

    public String greet(String name) {
        return "Hello, " + name + "!";
    }

    public double divide(double a, double b) throws RemoteServiceException {
        // The test is also true for -0.0, so both zeros raise the error instead of returning an
        // infinity or NaN.
        if (b == 0) {
            throw new RemoteServiceException("Division by zero", RemoteServiceException.INVALID_PARAMS);
        }

        return a / b;
    }

    public Point midpoint(Point[] points) {
        Point result = new Point();

        for (int i = 0; i < points.length; i++) {
            // Each coordinate is divided by the count before it is added; for (0,0) and (2,4) x
            // becomes 0/2 + 2/2 = 1 and y becomes 0/2 + 4/2 = 2. An empty array returns (0,0).
            result.setX(result.getX() + points[i].getX() / points.length);
            result.setY(result.getY() + points[i].getY() / points.length);
        }

        return result;
    }
}
