// Stand-in for an activity base class no registry serves.
package b.b.k;

public class h extends android.app.Activity {
}
