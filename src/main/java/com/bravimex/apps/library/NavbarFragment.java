/*
 * Drives a navigation fragment made of a menu list, an account row with avatar and name, social
 * buttons and an optional header image. setup must run first: it stores the app settings, creates
 * the SignInManager, resets both item lists, builds the menu, binds the views and sizes the
 * header. rebuildMenu regenerates menuItems from the purchased and sponsor lists plus fixed
 * entries and installs a fresh adapter; addItem, clearItems, setShowRemoveAds and setShowSponsor
 * call it again. Feedback, about and category clicks are handled here, while other items and
 * premium requests from the SignInManager go to the MenuListener.
 */
package com.bravimex.apps.library;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import shared.AppInfo;
import shared.Drawables;
import shared.Ids;
import shared.Layouts;
import shared.NavItem;
import shared.NavItemAdapter;

public class NavbarFragment extends Fragment {

    /**
     * Entries added through addItem and listed first in the menu; null until setup or clearItems
     * assigns a list.
     */
    private ArrayList<NavItem> purchasedItems;
    /**
     * Entries listed after the purchased ones; setup and clearSponsorItems reset it to an empty
     * list.
     */
    private ArrayList<NavItem> sponsorItems;
    private SignInManager signInManager;
    private SignInCallback signInCallback;
    private SignInManager.PremiumListener premiumListener;
    /**
     * Default true puts the premium entry last; when false a donation entry may appear instead and
     * the donate layout is hidden.
     */
    private boolean showRemoveAds = true;
    /**
     * Default true adds the Watch an Ad entry.
     */
    private boolean showSponsor = true;
    private SignInManager.SignInListener signInListener;
    /**
     * Built in setup from name and version and passed to the about dialog.
     */
    private String appVersionText = null;
    private boolean isPremium = false;
    private AppInfo appInfo;
    /**
     * Read only when rebuildMenu creates the adapter, like showHeaderIcons below.
     */
    private boolean compactMenu = false;
    private boolean showHeaderIcons = false;
    /**
     * Rebuilt from scratch by each rebuildMenu call; click positions index into it because the
     * same list backs the adapter.
     */
    private ArrayList<NavItem> menuItems;
    private MenuListener menuListener;
    /**
     * Replaces the Remove Advertising title both in the menu and in the item sent for premium
     * requests.
     */
    private String premiumTitle = null;
    /**
     * Used as the category entry title only when it trims to four or more characters.
     */
    private String categoryName = null;
    private String categoryIcon = null;
    private boolean hideCategories = false;
    private boolean darkTheme = false;
    /**
     * Set only by setHeaderImage; the header also needs enough screen height to show.
     */
    private boolean hasHeaderImage = false;

    public interface MenuListener {
        void onMenuItemSelected(NavItem item);
    }

    public interface SignInCallback {
        void onSignInChanged(boolean signedIn);
    }

    public NavbarFragment() {

        // Turns a premium request into the same premium-tagged item the menu holds, so the
        // MenuListener handles both paths alike; requests are dropped while no listener is set.
        premiumListener = new SignInManager.PremiumListener() {
            @Override
            public void onPremiumRequested() {

                if (menuListener == null) return;

                String title = premiumTitle != null ? premiumTitle : "Remove Advertising";
                NavItem advertising = new NavItem(title, "premium", null, "premium");

                menuListener.onMenuItemSelected(advertising);
            }
        };

        signInCallback = null;

        // Looks up the clicked item by position in menuItems. With no MenuListener every click is
        // ignored, including the entries handled locally below.
        itemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                if (menuListener == null) return;

                final NavItem item = menuItems.get(position);

                if (signInManager != null) {

                    // The about entry is handled here only when a SignInManager exists, the same
                    // condition under which rebuildMenu adds it.
                    if (item.getTag().contentEquals("aboutapp")) {

                        signInManager.showAbout(darkTheme, isPremium, appInfo.getVersion(), appVersionText, appInfo.getStore());
                        return;
                    }
                }

                // The feedback dialog gets the display name only for a signed-in user; its message
                // is set from the ready callback, once the dialog can accept it.
                if (item.getTag().contentEquals("feedback")) {

                    String name = null;
                    if (signInManager != null && signInManager.isSignedIn()) {
                        name = signInManager.getDisplayName();
                    }

                    final FeedbackDialog dialog = com.bravimex.apps.library.FeedbackDialog.newInstance(appInfo.getAppId(), appInfo.getStore(), name, darkTheme);

                    dialog.setReadyListener(new FeedbackDialog.ReadyListener() {
                        @Override
                        public void onReady() {

                            dialog.setMessage("I am always looking for ways to expand and improve " + appInfo.getAppName() + ".  " +
                                "Updates are made based on user suggestions, so please let me know what updates you want to see!");
                        }
                    });

                    dialog.T1(y(), "feedbackdialog");

                    return;
                }

                if (item.getTag().contentEquals("categoriesmenu")) {

                    // A name that trims to fewer than four characters counts as no category: " ab
                    // " trims to "ab", length 2, so the menu opens with null.
                    if (categoryName == null || categoryName.trim().length() < 4) {

                        new CategoriesMenu(j(), null, appInfo.getStore(), appInfo.getAppId(), true, darkTheme);

                    } else {

                        new CategoriesMenu(j(), categoryName, appInfo.getStore(), appInfo.getAppId(), true, darkTheme);
                    }

                    return;
                }

                menuListener.onMenuItemSelected(item);
            }
        };

        // Refreshes the account row on each sign-in change, then forwards the change to
        // signInCallback if one is set; it reads the avatar and name views that setup assigns.
        signInListener = new SignInManager.SignInListener() {
            @Override
            public void onSignInChanged(boolean signedIn) {

                if (signedIn) {

                    signInManager.loadAvatar(avatarView, true);
                    accountNameView.setText(signInManager.getDisplayName());

                } else {

                    accountNameView.setText("Sign in");
                    avatarView.setImageResource(Drawables.defaultAvatar);
                }

                if (signInCallback != null) signInCallback.onSignInChanged(signedIn);
            }
        };
    }

    /**
     * Entry order: purchased, sponsors, Share App unless premium, Watch an Ad, Send Feedback,
     * About, the category entry, then the premium or donation entry. For two purchased items, no
     * sponsors, not premium: both purchased items, Share App with a separator, Watch an Ad, Send
     * Feedback and so on.
     */
    private void rebuildMenu() {

        menuItems = new ArrayList<>();

        // Null lists are replaced with empty ones so the loops below can run.
        if (purchasedItems == null) purchasedItems = new ArrayList<>();

        if (sponsorItems == null) sponsorItems = new ArrayList<>();

        boolean hasPurchaseItems = false;
        for (NavItem item : purchasedItems) {

            menuItems.add(item);
            hasPurchaseItems = true;
        }

        if (hasPurchaseItems) {

            boolean hasSponsorItems = false;
            for (NavItem sponsor : sponsorItems) {

                // Only the first sponsor gets a separator, and only when purchased items come
                // before it.
                if (!hasSponsorItems && purchasedItems.size() > 0) sponsor.setSeparator(true);
                hasSponsorItems = true;
                menuItems.add(sponsor);
            }

            if (!isPremium) {

                NavItem shareApp = new NavItem("Share App", "share", null, "shareapp");

                // Share App takes the separator only when it directly follows purchased items,
                // with no sponsors in between.
                if (purchasedItems.size() > 0 && sponsorItems.size() == 0) {

                    shareApp.setSeparator(true);
                }

                menuItems.add(shareApp);
            }

        } else {

            // Here purchasedItems is empty, so neither the sponsor separator nor the Share App
            // separator can be set.
            boolean hasSponsorItems = false;
            for (NavItem sponsor : sponsorItems) {

                if (!hasSponsorItems && purchasedItems.size() > 0) {

                    sponsor.setSeparator(true);
                }

                hasSponsorItems = true;
                menuItems.add(sponsor);
            }

            if (!isPremium) {

                NavItem shareApp = new NavItem("Share App", "share", null, "shareapp");

                if (purchasedItems.size() > 0 && sponsorItems.size() == 0) {

                    shareApp.setSeparator(true);
                }

                menuItems.add(shareApp);
            }
        }

        // Fixed entries follow the list-driven ones, so their positions shift with the number of
        // purchased and sponsor items.
        if (showSponsor) {

            menuItems.add(new NavItem("Watch an Ad", "sponsor", null, "sponsor"));
        }

        menuItems.add(new NavItem("Send Feedback", "feedback", null, "feedback"));

        if (signInManager != null) {

            menuItems.add(new NavItem("About " + appInfo.getAppName(), "info", null, "aboutapp"));
        }

        if (!hideCategories) {

            // Falls back to the Latest Updates title when the category name trims below four
            // characters, and to the default icon when categoryIcon does.
            if (categoryName == null || categoryName.trim().length() < 4) {

                menuItems.add(new NavItem("Latest Updates", Drawables.latestUpdates, null, "categoriesmenu"));

            } else {

                if (categoryIcon == null || categoryIcon.trim().length() < 4) {

                    menuItems.add(new NavItem(categoryName, Drawables.latestUpdates, null, "categoriesmenu"));

                } else {

                    menuItems.add(new NavItem(categoryName, categoryIcon, null, "categoriesmenu"));
                }
            }
        }

        if (showRemoveAds) {

            String content = "Remove Advertising";
            if (premiumTitle != null) content = premiumTitle;

            menuItems.add(new NavItem(content, "premium", null, "premium"));

        } else {

            // The donation entry is skipped for premium users and when the store value is "2".
            if (!isPremium && !appInfo.getStore().contentEquals("2")) {

                menuItems.add(new NavItem("Make a Donation", "shop", null, "donation"));
            }

            donateLayout.setVisibility(View.GONE);
        }

        // When S() is null the list is built but no adapter or listener is attached.
        if (S() != null) {

            ((ListView) S().findViewById(Ids.menuList)).setAdapter(new NavItemAdapter(q(), menuItems, darkTheme, compactMenu, showHeaderIcons));
            ((ListView) S().findViewById(Ids.menuList)).setOnItemClickListener(itemClickListener);
            ((ListView) S().findViewById(Ids.menuList)).setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {

                    // Only premium menus swap the selector: semi-transparent gray while the list
                    // has focus, transparent otherwise.
                    if (isPremium) {

                        if (hasFocus) {

                            ColorDrawable colorDrawable = new ColorDrawable();
                            colorDrawable.setColor(Color.parseColor("#99666666"));

                            ((ListView)view).setSelector(colorDrawable);

                        } else {

                            ((ListView)view).setSelector(android.R.color.transparent);
                        }
                    }
                }
            });
        }
    }

    private void updateBannerVisibility(float heightPixels) {

        Log.d("NavbarFragment", "HEIGHT IS " + heightPixels);

        // The header image is only shown when set and the screen is tall enough (height in dp)
        if (hasHeaderImage && heightPixels > 420) {

            S().findViewById(Ids.headerImage).setVisibility(View.VISIBLE);
            return;
        }

        // setHeaderImage shows the image first, so this branch can hide it again right away.
        S().findViewById(Ids.headerImage).setVisibility(View.GONE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Appends to the purchased list and redraws; purchasedItems must already be a list, which
     * setup and clearItems provide.
     */
    public void addItem(NavItem item) {

        purchasedItems.add(item);

        rebuildMenu();
    }

    /**
     * Drops all purchased entries and redraws; sponsor entries are kept.
     */
    public void clearItems() {

        purchasedItems = new ArrayList<>();

        rebuildMenu();
    }

    @Override
    public void l0(Bundle savedInstanceState) {
        super.l0(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(Layouts.navbar, container, false);
    }

    public SignInManager getSignInManager() {

        return signInManager;
    }

    /**
     * Assigns the donate, account, name and avatar views and the SignInManager that the listeners
     * and setters rely on, so it has to run before them.
     */
    public void setup(boolean isPremium, String googleClientId, AppInfo appInfo, boolean hideCategories, boolean darkTheme) {

        this.isPremium = isPremium;
        this.hideCategories = hideCategories;
        this.darkTheme = darkTheme;
        this.appInfo = appInfo;

        // Created before rebuildMenu so the first menu already includes the About entry.
        signInManager = new SignInManager(j(), this.appInfo.getAppName(), this.appInfo.getAppId(), this.appInfo.getSignInMode(), this.isPremium, this.darkTheme);
        signInManager.setSignInListener(signInListener);
        signInManager.setPremiumListener(premiumListener);

        appVersionText = this.appInfo.getAppName() + " v" + this.appInfo.getVersion() + " for Android.";

        // Both lists start empty on every setup call.
        clearSponsorItems();
        purchasedItems = new ArrayList<>();

        rebuildMenu();

        // Zeroes the elevation of S() for premium on API 21 and above; a failed cast or call is
        // caught and only printed.
        if ( isPremium && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {

            try {

                ((LinearLayout)S()).setElevation(0.0f);

            } catch (Exception ex) {

                ex.printStackTrace();
            }
        }

        donateLayout = S().findViewById(Ids.donateLayout);

        accountLayout = S().findViewById(Ids.accountLayout);
        accountNameView = S().findViewById(Ids.accountName);
        avatarView = S().findViewById(Ids.avatar);

        final TextView brandingText = (TextView)S().findViewById(Ids.brandingText);

        // Branding text stays visible only when the store value is "2"; its color follows the
        // premium and dark theme flags.
        if ( !this.appInfo.getStore().contentEquals("2") ) brandingText.setVisibility(View.GONE);

        if ( isPremium || darkTheme ) {

            brandingText.setTextColor(Color.WHITE);

        } else {

            brandingText.setTextColor(Color.BLACK);
        }

        // Each social button opens its fixed page through an ACTION_VIEW intent.
        S().findViewById(Ids.facebookButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/examplestudio"));
                startActivity(intent);
            }
        });

        S().findViewById(Ids.twitterButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/examplestudio"));
                startActivity(intent);
            }
        });

        S().findViewById(Ids.youtubeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/user/examplestudio"));
                startActivity(intent);
            }
        });

        S().findViewById(Ids.youtubeChannelButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/channel/UCexamplechannel0000000000"));
                startActivity(intent);
            }
        });

        // Premium users never see the donate layout.
        if ( isPremium ) {

            donateLayout.setVisibility(View.GONE);
        }

        if ( this.darkTheme ) {

            accountNameView.setTextColor(Color.WHITE);

            // Focus highlight for premium only: white at alpha 40 of 255 on the dark theme, while
            // the light branch below uses black at alpha 60.
            if ( isPremium ) {

                accountLayout.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean hasFocus) {

                        if (hasFocus) {

                            accountLayout.setBackgroundColor(Color.argb(40, 255, 255, 255));

                        } else {

                            accountLayout.setBackgroundColor(0);
                        }
                    }
                });
            }

        } else {

            accountNameView.setTextColor(Color.BLACK);

            if ( isPremium ) {

                accountLayout.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean hasFocus) {

                        if (hasFocus) {

                            accountLayout.setBackgroundColor(Color.argb(60, 0, 0, 0));

                        } else {

                            accountLayout.setBackgroundColor(0);
                        }
                    }
                });
            }
        }

        // Sign-in mode "0" hides the account row; otherwise tapping it signs in, or opens the
        // account view when already signed in.
        if ( this.appInfo.getSignInMode().contentEquals("0") ) {

            accountLayout.setVisibility(View.GONE);

        } else {

            accountLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (signInManager.isSignedIn() == false) {

                        signInManager.signIn();

                    } else {

                        signInManager.showAccount(darkTheme, isPremium);
                    }
                }
            });
        }

        updateBanner();
    }

    /**
     * Converts the screen height to dp: 1920 px at density 3.0 gives 640, above the 420 threshold,
     * while 1200 px at 3.0 gives 400 and hides the header.
     */
    public void updateBanner() {

        DisplayMetrics metrics = K().getDisplayMetrics();
        updateBannerVisibility(metrics.heightPixels / metrics.density);
    }

    private AdapterView.OnItemClickListener itemClickListener;
    private LinearLayout donateLayout;

    private TextView accountNameView;
    private ImageView avatarView;

    private LinearLayout accountLayout;

    /**
     * Does not redraw; the change shows on the next rebuildMenu.
     */
    public void clearSponsorItems() {

        sponsorItems = new ArrayList<>();
    }

    /**
     * Stored only; it applies when the next rebuildMenu creates the adapter.
     */
    public void setCompactMenu(boolean compactMenu) {

        this.compactMenu = compactMenu;
    }

    /**
     * While null, menu clicks and premium requests are ignored.
     */
    public void setMenuListener(MenuListener menuListener) {

        this.menuListener = menuListener;
    }

    /**
     * Marks the image visible, then updateBanner hides it again on screens 420 dp tall or less.
     */
    public void setHeaderImage(int drawableId) {

        ((ImageView)S().findViewById(Ids.headerImage)).setVisibility(View.VISIBLE);
        ((ImageView)S().findViewById(Ids.headerImage)).setImageResource(drawableId);
        hasHeaderImage = true;
        updateBanner();
    }

    public void setSignInCallback(SignInCallback signInCallback) {

        this.signInCallback = signInCallback;
    }

    /**
     * Redraws the menu at once so the premium or donation entry updates.
     */
    public void setShowRemoveAds(boolean showRemoveAds) {

        this.showRemoveAds = showRemoveAds;

        rebuildMenu();
    }

    /**
     * Redraws the menu at once to add or drop the Watch an Ad entry.
     */
    public void setShowSponsor(boolean showSponsor) {

        this.showSponsor = showSponsor;

        rebuildMenu();
    }
}
