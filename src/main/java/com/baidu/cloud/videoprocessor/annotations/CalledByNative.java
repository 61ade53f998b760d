/*
 * Annotation for methods only, with an optional string value; CLASS retention keeps it in class
 * files, but reflection cannot see it at runtime.
 */
package com.baidu.cloud.videoprocessor.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD})
@Retention(RetentionPolicy.CLASS)

public @interface CalledByNative {

    String value() default "";
}
