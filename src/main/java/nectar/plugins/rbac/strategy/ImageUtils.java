package nectar.plugins.rbac.strategy;

import org.kohsuke.stapler.Stapler;
import org.kohsuke.stapler.StaplerRequest;

/**
 * Builds the HTML of the plugin's small icons.
 */
public final class ImageUtils {

    private ImageUtils() {
    }

    /**
     * An {@code img} element showing the plugin image {@code images/NAME.png}.
     *
     * @param name the image name, without extension
     * @return the HTML of the icon
     */
    public static String makeImg(String name) {
        // name is inserted into the HTML as is, so it must be a plain image name without quotes or
        // markup.
        return "<img src=\"" + imagesUrl() + name + ".png\" alt=\"\" class=\"icon-sm\"/>";
    }

    /**
     * An {@code svg} element showing the symbol {@code NAME} of the plugin image {@code images/NAME.svg}.
     *
     * @param name the image name, without extension, which is also the symbol id
     * @return the HTML of the icon
     */
    public static String makeSvgIcon(String name) {
        // For example, makeSvgIcon("x") points to images/x.svg#x, so the file must define a symbol
        // with the id "x".
        return "<svg class=\"icon-sm\"><use href=\"" + imagesUrl() + name + ".svg#" + name + "\"/></svg>";
    }

    private static String imagesUrl() {
        // Without a current request the URL is relative to the server root.
        StaplerRequest request = Stapler.getCurrentRequest();
        // The context path is empty at the server root or, under a prefix, something like
        // "/jenkins"; in both cases a slash follows.
        return (request != null ? request.getContextPath() : "") + "/plugin/nectar-rbac/images/";
    }
}
