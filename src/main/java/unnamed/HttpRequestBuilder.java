package unnamed;

import java.util.Vector;

/**
 * One page form: its method and action, the hidden fields, and the page items that belong to it.
 * buildRequest turns the filled-in items into the request the page loader sends.
 */
public final class HttpRequestBuilder {
    /** "post", "get" or a page result number, lower case. */
    public String method;
    /** The resolved action URL. */
    public String action;
    /** Indexes of the form's items in the page item list, as Integers. */
    private Vector indexes;
    /** Hidden fields, as NameValues, sent before the items. */
    private Vector parameters;

    public HttpRequestBuilder(String method, String action) {
        this.method = method;
        this.action = action;
        this.indexes = new Vector();
        this.parameters = new Vector();
    }

    public final void addIndex(int index) {
        this.indexes.addElement(new Integer(index));
    }

    public final void addParameter(NameValue parameter) {
        this.parameters.addElement(parameter);
    }

    /**
     * Builds {kind, url, post data} from the current values of the form's items. kind "0" is a
     * GET: the encoded fields are appended to the action as a query and the post data is null.
     * kind "1" is a POST to the action with the encoded fields as its body. A form whose method
     * is a number gives that number as kind, the action as is and the fields. Fields are sent as
     * name=value pairs, URL-encoded and joined by "&": hidden fields, then text fields, text
     * areas, checked check boxes (value "on"), the selected option of each list (its value, or
     * its text when the value is empty) and named buttons. Items without a name are left out.
     */
    public final String[] buildRequest(Vector items) {
        StringBuffer query = new StringBuffer();
        for (int i = 0; i < this.parameters.size(); ++i) {
            NameValue parameter = (NameValue) this.parameters.elementAt(i);
            HttpRequestBuilder.append(query, parameter.name, parameter.value);
        }
        for (int i = 0; i < this.indexes.size(); ++i) {
            // Each stored index is looked up in the items vector passed here, so it must be the
            // same page item list the indexes were recorded against.
            FormItem formItem = (FormItem) items.elementAt(((Integer) this.indexes.elementAt(i)).intValue());
            switch (formItem.kind) {
                case 2:
                    HttpRequestBuilder.append(query, formItem.buttonField.name, formItem.buttonField.value);
                    break;
                case 3:
                    if (formItem.checkField.checked) {
                        HttpRequestBuilder.append(query, formItem.checkField.name, "on");
                    }
                    break;
                case 4:
                    HttpRequestBuilder.append(query, formItem.textField.key, formItem.textField.value);
                    break;
                case 6: {
                    ScrollList list = formItem.listField;
                    if (list.items.size() > 0) {
                        // Assumes list.selected is a valid position in list.items whenever the
                        // list has options.
                        ListField option = (ListField) list.items.elementAt(list.selected);
                        String value = option.value;
                        if (value == null || value.length() == 0) {
                            value = option.label;
                        }
                        HttpRequestBuilder.append(query, list.name, value);
                    }
                    break;
                }
                case 8:
                    HttpRequestBuilder.append(query, formItem.areaField.name, formItem.areaField.text);
                    break;
                default:
                    break;
            }
        }
        String[] request = new String[3];
        // Only the exact lower-case "post" makes a POST; any other method that does not start with
        // a digit is sent as a GET.
        if (this.method.equals("post")) {
            request[0] = "1";
            request[1] = this.action;
            // With no fields the body is an empty string, not null.
            request[2] = query.toString();
        } else if (this.method.length() > 0 && this.method.charAt(0) >= '0' && this.method.charAt(0) <= '9') {
            // A number as method is a page result for the canvas (2 = use or send the action's
            // link, 3 and 5 = upload a photo in that mode, 4 = a notice with the link).
            request[0] = this.method;
            request[1] = this.action;
            request[2] = query.toString();
        } else {
            // request[2] stays null for a GET.
            request[0] = "0";
            // With no fields the action is used unchanged, so no bare "?" is added.
            if (query.length() == 0) {
                request[1] = this.action;
            } else {
                // An action that already has a query gets the fields after "&", so "a?x=1" with
                // "b=2" gives "a?x=1&b=2".
                request[1] = new StringBuffer(this.action).append(this.action.indexOf('?') >= 0 ? '&' : '?').append(query.toString()).toString();
            }
        }
        return request;
    }

    /**
     * Adds name=value to the query, with a "&" before it unless it is the first pair. A null
     * value is sent as empty.
     */
    private static void append(StringBuffer query, String name, String value) {
        // Unnamed items are dropped here, before the separator, so they leave neither a pair nor a
        // stray "&".
        if (name == null || name.length() == 0) {
            return;
        }
        if (query.length() > 0) {
            query.append('&');
        }
        query.append(HttpRequestBuilder.encode(name)).append('=');
        if (value != null) {
            query.append(HttpRequestBuilder.encode(value));
        }
    }

    /**
     * Form encoding: letters, digits and - _ . * stay, a space becomes "+", and every other
     * character is sent as the %XX escapes of its UTF-8 bytes. For example "a b&c" gives
     * "a+b%26c".
     */
    private static String encode(String text) {
        StringBuffer encoded = new StringBuffer();
        for (int i = 0; i < text.length(); ++i) {
            char c = text.charAt(i);
            if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || c == '-' || c == '_' || c == '.' || c == '*') {
                encoded.append(c);
            } else if (c == ' ') {
                encoded.append('+');
            } else if (c < 0x80) {
                HttpRequestBuilder.escape(encoded, c);
            } else if (c < 0x800) {
                HttpRequestBuilder.escape(encoded, 0xC0 | c >> 6);
                HttpRequestBuilder.escape(encoded, 0x80 | c & 0x3F);
            } else {
                HttpRequestBuilder.escape(encoded, 0xE0 | c >> 12);
                HttpRequestBuilder.escape(encoded, 0x80 | c >> 6 & 0x3F);
                HttpRequestBuilder.escape(encoded, 0x80 | c & 0x3F);
            }
        }
        return encoded.toString();
    }

    /**
     * b must be a byte value from 0 to 255; it is written as "%" and two upper-case hex digits,
     * high half first, so 0x26 gives "%26".
     */
    private static void escape(StringBuffer encoded, int b) {
        encoded.append('%');
        encoded.append("0123456789ABCDEF".charAt(b >> 4 & 0xF));
        encoded.append("0123456789ABCDEF".charAt(b & 0xF));
    }
}
