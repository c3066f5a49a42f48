/*
 * A plain holder with one getter and one setter per field and no checks. Every text field starts
 * null and id starts at 0 until the package list fills them.
 */
package app.ui;

/**
 * One package offered for purchase, as the package list shows it: type is "time" or "month", id
 * the package's id within its type, price the text shown before the currency.
 */
public class PackageInfo2 {
    private String name;
    private String description;
    /**
     * Kept as text, ready to show, not as a number to compute with.
     */
    private String price;
    private int id;
    private String type;

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getPrice() {
        return price;
    }

    public int getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setType(String type) {
        this.type = type;
    }
}
