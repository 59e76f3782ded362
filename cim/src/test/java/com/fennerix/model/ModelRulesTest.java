/*
 * Unit tests of the model rules: association reuse and cleanup, updates to the ID index, and
 * rejection of duplicate IDs, each on a fresh model.
 */
package com.fennerix.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.fennerix.cim.system.operatingsystem.InstalledOS;
import com.fennerix.cim.system.operatingsystem.OperatingSystem;
import com.fennerix.cim.system.systemelements.ComputerSystem;

class ModelRulesTest {
	@Test
	void associationIsSeenFromBothEndsAndLeavesWithItsElement() {
		CachingModelInstanceImpl model = new CachingModelInstanceImpl(true);
		ComputerSystem cs = new ComputerSystem(model);
		OperatingSystem os = new OperatingSystem(model);
		InstalledOS a = cs.assocAddInstalledOSPartComponent(os);
		// A second identical link returns the first association, and the count shows the temporary
		// duplicate left the model.
		assertSame(a, cs.assocAddInstalledOSPartComponent(os));
		assertEquals(1, model.getNumAssociations());
		assertSame(os, a.getOtherEnd(cs));
		assertTrue(os.getAssociations(InstalledOS.class).contains(a));
		// Removing one end detaches the association from the model and from the other end.
		model.removeElement(os);
		assertEquals(0, model.getNumAssociations());
		assertTrue(cs.getAssociations().isEmpty());
	}

	@Test
	void lookupFollowsALateInstanceId() {
		CachingModelInstanceImpl model = new CachingModelInstanceImpl(false);
		ComputerSystem cs = new ComputerSystem(model);
		cs.setInstanceID("first");
		// This first lookup builds the index, which the rename below must update in place.
		assertSame(cs, model.getElement(ComputerSystem.class, "first"));
		cs.setInstanceID("second");
		// The old key is gone, and the new one maps to the same element.
		assertNull(model.getElement(ComputerSystem.class, "first"));
		assertSame(cs, model.getElement("second"));
	}

	@Test
	void validateRejectsTwoElementsWithOneInstanceId() throws Exception {
		ModelInstanceImpl model = new ModelInstanceImpl();
		new ComputerSystem(model).setInstanceID("a");
		new OperatingSystem(model).setInstanceID("b");
		ModelInstanceImpl.validate(model);
		// A third element reusing "a" makes validate throw.
		new OperatingSystem(model).setInstanceID("a");
		assertThrows(Exception.class, () -> ModelInstanceImpl.validate(model));
	}
}
