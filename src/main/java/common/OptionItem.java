package common;

/**
 * One entry of an OptionsDialog: its icon, title, description and the action code handed back
 * when it is picked. The places the callers leave null carry nothing here.
 */
public class OptionItem {
    private final int icon;
    private final String title;
    private final String description;
    private final String actionCode;

    public OptionItem(int icon, String title, Object unused3, String description, Object unused5, Object unused6, Object unused7, String actionCode) {
        this.icon = icon;
        this.title = title;
        this.description = description;
        this.actionCode = actionCode;
    }

    public int getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getActionCode() {
        return actionCode;
    }
}
