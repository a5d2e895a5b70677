// Stand-in for the host platform (kd.bos.*): a tab control; remembers its active tab page.
package kd.bos.form.container;

public class Tab extends Container {

    private String currentTab;

    public Tab(String key) {
        super(key);
    }

    public void activeTab(String tabKey) {
        this.currentTab = tabKey;
    }

    public String getCurrentTab() {
        return currentTab;
    }
}
