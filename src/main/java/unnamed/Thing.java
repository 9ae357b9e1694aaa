package unnamed;

import android.net.Uri;
import android.os.Bundle;

/**
 * Holds the properties of a piece of content in a {@link Bundle}.
 *
 * Thing properties should be added by using the {@link Thing.ThingBuilder}.
 */
@Deprecated
public class Thing {
    /**
     * Shared with the builder rather than copied, so builder calls made after build also change
     * the built Thing.
     */
    final Bundle props;

    Thing(Bundle props) {
        this.props = props;
    }

    public final Bundle getProperties() {
        return props;
    }

    @Deprecated
    public static class ThingBuilder {
        /**
         * Sets the "name" property.
         */
        public ThingBuilder setName(String name) {
            Checks.checkNotNull((Object) name);

            return setProperty("name", name);
        }

        /**
         * Sets the "url" property.
         */
        public ThingBuilder setUrl(Uri deepLink) {
            Checks.checkNotNull(deepLink);

            return setProperty("url", deepLink.toString());
        }

        public Thing build() {
            return new Thing(properties);
        }

        /**
         * Sets a property for this Thing.
         *
         * @param name name of property
         * @param value value of the property, or {@code null} if no value
         */
        public ThingBuilder setProperty(String name, String value) {
            Checks.checkNotNull((Object) name);
            // A null value leaves any earlier value under that name in place.
            if (value != null) {
                this.properties.putString(name, value);
            }

            return this;
        }

        /**
         * Sets a nested Thing as a property for this Thing.
         *
         * @param name name of property
         * @param thing thing property, or {@code null} if no value
         */
        public ThingBuilder setThing(String name, Thing thing) {
            Checks.checkNotNull((Object) name);
            if (thing != null) {
                // Only the nested Thing's Bundle is stored, so reading it back gives a Bundle, not
                // a Thing.
                this.properties.putParcelable(name, thing.props);
            }

            return this;
        }

        /**
         * One Bundle per builder, shared by every Thing it builds.
         */
        final Bundle properties = new Bundle();
    }
}
