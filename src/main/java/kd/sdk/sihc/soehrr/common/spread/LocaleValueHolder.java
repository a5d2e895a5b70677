package kd.sdk.sihc.soehrr.common.spread;

import java.io.Serializable;

/**
 * A display text in the current language, as the area configurations carry their names.
 */
public class LocaleValueHolder implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String localeValue;

    public LocaleValueHolder(String localeValue) {
        this.localeValue = localeValue;
    }

    public String getLocaleValue() {
        return localeValue;
    }
}
