package resources;

import com.ralbeto.win.R;

public abstract class Drawables {
    public static int notificationIcon = R.drawable.ic_notification;
}
