// Stand-in for Jenkins core (hudson.util.FormValidation): only the members this plug-in and its launcher use.
package hudson.util;

import java.io.IOException;

/**
 * The result of checking a form field, shown next to the field.
 */
public abstract class FormValidation extends IOException {

    private static final long serialVersionUID = 1L;

    public enum Kind {
        OK,
        WARNING,
        ERROR
    }

    public final Kind kind;

    private FormValidation(Kind kind, String message) {
        super(message);
        this.kind = kind;
    }

    /**
     * The field is fine; nothing to show.
     */
    public static FormValidation ok() {
        return respond(Kind.OK, "<div/>");
    }

    /**
     * A result of that kind showing the given HTML as it is.
     */
    public static FormValidation respond(Kind kind, String html) {
        return new FormValidation(kind, html) {
            @Override
            public String renderHtml() {
                return html;
            }
        };
    }

    /**
     * The HTML to show next to the field.
     */
    public abstract String renderHtml();
}
