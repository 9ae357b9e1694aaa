/*
 * Supplies the four pages of a view pager: position 0 a SettingsFragment, 1 a PreferencesTab, 2 a
 * UhfSettingsFragment and 3 a WebServiceHelper. getItem creates each fragment on first request and
 * keeps it in a map keyed by position, so later requests for that position return the same
 * instance. Page titles are empty.
 */
package unnamed;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.HashMap;

public class MainPagerAdapter extends FragmentPagerAdapter {
    /**
     * Position-to-fragment cache filled lazily by getItem; entries are never removed.
     */
    private HashMap<Integer, Fragment> fragments = new HashMap<>();

    public MainPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    @Override
    public int getCount() {
        return 4;
    }


    @Override
    public Fragment getItem(int position) {
        Fragment f = null;
        switch (position) {
            case 0:
                if (fragments.get(0) == null) {
                    f = new SettingsFragment();
                    fragments.put(0, f);
                } else {
                    f = fragments.get(0);
                }
                break;
            case 1:
                if (fragments.get(1) == null) {
                    f = new PreferencesTab();
                    fragments.put(1, f);
                } else {
                    f = fragments.get(1);
                }
                break;
            case 2:
                if (fragments.get(2) == null) {
                    f = new UhfSettingsFragment();
                    fragments.put(2, f);
                } else {
                    f = fragments.get(2);
                }
                break;
            case 3:
                if (fragments.get(3) == null) {
                    f = new WebServiceHelper();
                    fragments.put(3, f);
                } else {
                    f = fragments.get(3);
                }
                break;
        }
        // Positions outside 0 to 3 match no case and return null.
        return f;
    }


    @Override
    public CharSequence getPageTitle(int position) {
        return "";
    }
}
