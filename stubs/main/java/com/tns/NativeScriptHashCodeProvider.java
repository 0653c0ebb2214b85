// Stand-in for the NativeScript runtime's interface of the base equals and hashCode.
package com.tns;

public interface NativeScriptHashCodeProvider {
    boolean equals__super(Object other);

    int hashCode__super();
}
