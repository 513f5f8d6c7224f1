// Stand-in for the download library's empty listener base (not served here).
package d.i.a;

public abstract class a implements q {
    public void h(e_2 download) { }

    public void y(e_2 download, boolean waitingOnNetwork) { }

    public void c(e_2 download, long downloaded, long total) { }

    public void x(e_2 download) { }

    public void b(e_2 download, i_2 error, Throwable throwable) { }

    public void q(e_2 download) { }

    public void u(e_2 download) { }

    public void n(e_2 download) { }

    public void o(e_2 download) { }

    public void s(e_2 download) { }
}
