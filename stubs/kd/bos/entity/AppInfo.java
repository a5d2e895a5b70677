/* Stand-in for the host platform: the description of an application. */
package kd.bos.entity;

public class AppInfo {
    private final String id;
    private final String number;
    private final String name;

    public AppInfo(String id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
    }

    public String getId() {
        return id;
    }
}
