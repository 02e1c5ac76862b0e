/*
 * Builds the common frame of every screen. A subclass's call to super.onCreate runs
 * ConnectivityUtil.init, the subclass's setContentLayout, the toolbar binding and
 * getActivityTitle, all before the rest of the subclass's onCreate body runs. Android then calls
 * onPostCreate, which applies the default colours and, on a fresh start, asks for the startup
 * dialog. Every onResume after that calls refreshAds.
 */
package nl.Peldanix.apps;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens. It sets the content layout, makes the layout's toolbar the action
 * bar and calls the hooks a screen overrides: the colours once the screen has built its views,
 * the startup dialog check on the first start and the ads on every resume.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Stand-in for the startup (interstitial) dialog. No dialog is ever shown.
     */
    public static class DialogHelper {

        public DialogHelper() {
        }

        /**
         * Shows the startup dialog named name when it is due.
         *
         * @return true when a dialog was shown; always false here
         */
        public boolean check(Activity activity, String name) {
            return false;
        }
    }

    /**
     * Sets the layout through setContentLayout, so a subclass can look up its views right after
     * super.onCreate. The layout's toolbar (R.id.toolbar) becomes the action bar, which needs a
     * theme without a window action bar.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs on every create, including restarts after rotation, and before any of the
        // subclass's views exist.
        ConnectivityUtil.init(this);

        // The subclass's override runs inside super.onCreate, so fields the subclass sets after
        // its super.onCreate call are still unset here.
        setContentLayout();

        Toolbar toolbar = findViewById(R.id.toolbar);
        // A layout with no view of id toolbar leaves the action bar to the theme.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        // getActivityTitle is called at the same early point as setContentLayout, so it cannot
        // rely on state the subclass sets later in onCreate.
        setTitle(getActivityTitle());
    }

    /**
     * Runs after the subclass's onCreate, so the colours reach views the subclass inflated there
     * (such as the music controls that replace their ViewStub). -1 keeps each colour as it is or
     * takes it from the theme.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        applyColors(-1, -1);

        // A restart (rotation) does not show the startup dialog again.
        if (savedInstanceState == null) {
            // The returned value is not used here.
            checkStartupDialog();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Android calls onResume after onPostCreate, so the first reload comes after the colours
        // are applied and the startup dialog is checked.
        refreshAds();
    }

    /**
     * Sets the title shown in the action bar.
     */
    public void setActivityTitle(int resId) {
        // Replaces the title set from getActivityTitle in onCreate; Activity.setTitle resolves the
        // id.
        setTitle(resId);
    }

    /**
     * Adds the options every screen shares to a menu the subclass has filled. There are none, so
     * the menu is shown as it is.
     *
     * @return true, the menu is to be shown
     */
    public boolean addCommonOptions(MenuInflater inflater, Menu menu) {
        return true;
    }

    /**
     * Loads the ads again. Subclasses that show ads override this and call super.
     */
    public void refreshAds() {
    }

    /**
     * Sets the content view of the screen.
     */
    protected abstract void setContentLayout();

    /**
     * @return the title for the action bar
     */
    protected abstract String getActivityTitle();

    /**
     * @return the class names of the app's screens
     */
    public abstract String[] getActivityClasses();

    /**
     * Applies the screen colours.
     *
     * @param backgroundColor background of the screen's controls, -1 to leave it unchanged
     * @param accentColor accent colour, -1 to take it from the theme
     */
    protected abstract void applyColors(int backgroundColor, int accentColor);

    /**
     * Shows the startup dialog when one is due.
     *
     * @return true when a dialog was shown
     */
    protected abstract boolean checkStartupDialog();
}
