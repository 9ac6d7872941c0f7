// Replacement for Sprinkles' @AutoIncrementPrimaryKey annotation (se.emilsjolander.sprinkles), written from the app's use of it. A null value inserts a new row and the generated id is written back.
package se.emilsjolander.sprinkles.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface AutoIncrementPrimaryKey {
}
