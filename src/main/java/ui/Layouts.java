package ui;

import com.ralbeto.win.R;

public abstract class Layouts {
    public static int splash = R.layout.activity_splash;
}
