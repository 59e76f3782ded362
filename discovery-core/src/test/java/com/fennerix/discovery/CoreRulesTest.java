package com.fennerix.discovery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fennerix.discovery.cache.CacheMode;
import com.fennerix.discovery.cache.CacheStorageFolder;
import com.fennerix.discovery.cache.ProbeCacheStorage;
import com.fennerix.discovery.cred.PlatformDescriptor;
import com.fennerix.discovery.cred.UserCredential;
import com.fennerix.discovery.cred.datasource.DataSourceField;
import com.fennerix.vfs.impl.local.LocalFolder;

class CoreRulesTest {
	@Test
	void probePlatformHeaderParses() {
		PlatformDescriptor pd = ProbeManifest.parsePlatformString("SSH,SSH,UserCredential;UserPrivateKeyCredential,sshPort=2222;tryWithoutSudo;role=\"null\"");
		assertEquals("SSH", pd.getPlatformName());
		List<Object> defaults = pd.getOptions().stream().map(OptionDef::getDefaultValue).collect(Collectors.toList());
		assertEquals(List.of(2222, false), defaults.subList(0, 2));
		assertNull(defaults.get(2));
		assertThrows(RuntimeException.class, () -> ProbeManifest.parsePlatformString("SSH,SSH,NoSuchCredential"));
		assertThrows(IllegalArgumentException.class, () -> ProbeManifest.parsePlatformString("SSH,CARRIER_PIGEON"));
	}

	@Test
	void rangesAndCidrsExpand() throws Exception {
		Set<Target> range = TargetUtil.toTargetRange("10.0.0.254-10.0.1.1").getTargetsRecursive();
		assertEquals(Set.of(new Target("10.0.0.254"), new Target("10.0.0.255"), new Target("10.0.1.0"), new Target("10.0.1.1")), range);
		assertEquals(4, CIDRUtil.cidrToRange("192.168.7.9/30").getTargetsRecursive().size());
		assertTrue(CIDRUtil.cidrToRange("192.168.7.9/30").getTargetsRecursive().contains(new Target("192.168.7.11")));
		assertThrows(IllegalArgumentException.class, () -> TargetUtil.toTargetRange("10.0.0.1-10.0.0.x"));
	}

	@Test
	void cacheWrittenToAFolderReadsBack(@TempDir File dir) throws Exception {
		CacheStorageFolder storage = new CacheStorageFolder(new LocalFolder(dir));
		storage.setCacheModeProbe(CacheMode.RECORD);
		ProbeCacheStorage cache = storage.getAddressResolveCacheStorage();
		cache.saveCache("recorded", "x");
		assertEquals("recorded", cache.loadCache(String.class, "x").getData());
		assertThrows(Exception.class, () -> cache.loadCache(String.class, "absent"));
	}

	@Test
	void credentialFieldsAreSetAndMaskedSecretsKept() throws Exception {
		UserCredential c = new UserCredential();
		c.setFields(List.of(new DataSourceField("username", "admin"), new DataSourceField("password", "secret")));
		c.setFields(List.of(new DataSourceField("password", "******")));
		assertEquals("admin", c.getUsername());
		assertEquals("secret", c.getPassword());
		assertThrows(IllegalArgumentException.class, () -> c.setFields(List.of(new DataSourceField("nope", "x"))));
	}
}
