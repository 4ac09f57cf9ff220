// Stand-in for the geolocator plugin's location client: f holds the saved options, h starts updates with them.
package k2;

public abstract class c_2 {
    public Object f;

    public abstract void h(Object options);
}
