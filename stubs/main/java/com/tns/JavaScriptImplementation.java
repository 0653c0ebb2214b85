// Stand-in for the NativeScript runtime's annotation: names the script that implements a class.
package com.tns;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface JavaScriptImplementation {
    String javaScriptFile();
}
