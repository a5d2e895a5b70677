/* Replacement for the sibling module: template parser for e-mail (HTML) messages. */
package kd.sihc.soebs.business.domain.tempmanage.impl;

public class EmailMessageImpl extends OtherMessageImpl {

    /** E-mail bodies are HTML, so the inserted values are escaped. */
    @Override
    protected String toText(Object value) {
        return super.toText(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }
}
