// Replacement for Sprinkles' @PrimaryKey annotation (se.emilsjolander.sprinkles), written from the app's use of it. Several fields with it form a composite key.
package se.emilsjolander.sprinkles.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PrimaryKey {
}
