// Stand-in for f.a.a.a.g_2, an obfuscated class of an outside library that is not available here.
// Its b(Context) wraps the base context; this stand-in hands the context back as it is.
package f.a.a.a;

import android.content.Context;

public class g_2 {

    public static Context b(Context context) {
        return context;
    }
}
