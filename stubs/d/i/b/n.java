// Stand-in for the download library's callback type (not served here); called on the main thread.
package d.i.b;

public interface n<T> {
    void a(T value);
}
