// Stand-in for the ARM 4.0 Java interface of the same name (not served by any registry here):
// only the members that ArmAppender2 calls.
package org.opengroup.arm40.transaction;

public interface ArmTransactionFactory {
	ArmApplicationDefinition newArmApplicationDefinition(String name, Object identityProperties, ArmID id);
	ArmApplication newArmApplication(ArmApplicationDefinition definition, String group, String instance, Object contextValues);
	ArmTransactionDefinition newArmTransactionDefinition(ArmApplicationDefinition app, String name, Object identityProperties, ArmID id);
	ArmTransaction newArmTransaction(ArmApplication app, ArmTransactionDefinition definition);
}
