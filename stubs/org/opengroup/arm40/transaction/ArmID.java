// Stand-in for the ARM 4.0 Java interface of the same name (not served by any registry here):
// only the members that ArmAppender2 calls.
package org.opengroup.arm40.transaction;

public interface ArmID {
	byte[] getBytes();
}
