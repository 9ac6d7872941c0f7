// Replacement for Sprinkles' @DynamicColumn annotation (se.emilsjolander.sprinkles), written from the app's use of it. Filled from query results only (e.g. count(*) as recordCount); never created or saved.
package se.emilsjolander.sprinkles.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface DynamicColumn {
    String value();
}
