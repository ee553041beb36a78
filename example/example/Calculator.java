/*
 * The example service: a short demo of a service exported over JSON-RPC.
 */
package example;

import com.zalnoren.mbs.services.remote.json.RemoteServiceException;

public interface Calculator {

    public int add(int a, int b);

    public String greet(String name);

    public double divide(double a, double b) throws RemoteServiceException;

    public Point midpoint(Point[] points);

    /**
     * A bean, passed and returned as a JSON object {"x": 1, "y": 2}.
     */
    public static class Point {
        private double x;
        private double y;

        public double getX() {
            return x;
        }

        public void setX(double x) {
            this.x = x;
        }

        public double getY() {
            return y;
        }

        public void setY(double y) {
            this.y = y;
        }
    }
}
