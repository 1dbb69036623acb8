package elephant.utils;

/**
 * Builds a readable dump: a section title, then one name and value a line.
 */
public class ObjectPrinter {

    private StringBuilder sb = new StringBuilder();

    public void section(String name) {
        sb.append("---- ").append(name).append(" ----\n");
    }

    public void print(String name, Object value) {
        sb.append(name).append(": ").append(value).append("\n");
    }

    @Override
    public String toString() {
        return sb.toString();
    }
}
