package compat;

import androidx.fragment.app.FragmentActivity;

/**
 * The base of the app's screens that show androidx dialogs through getSupportFragmentManager().
 */
public class CompatActivity extends FragmentActivity {
}
