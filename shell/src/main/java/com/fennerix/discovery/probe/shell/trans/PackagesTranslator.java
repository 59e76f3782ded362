/*
 * Lists the software packages installed on the target and records each one as a Product plus an
 * InstalledProduct linked to the main computer system. The constructor registers one nested
 * translator per flavour: swlist for HP-UX, dpkg and rpm for generic Linux, and pkg_info for BSD.
 * Each nested translator runs its command and skips lines that start with "#". It parses the
 * remaining lines with its own regex and ignores any line that does not match. Both elements are
 * first looked up in the context by a derived ID, and a new one is created only when that lookup
 * returns null.
 */
package com.fennerix.discovery.probe.shell.trans;

import com.fennerix.cim.application.installedproduct.InstalledProduct;
import com.fennerix.cim.core.productfru.Product;
import com.fennerix.cim.system.systemelements.ComputerSystem;
import com.fennerix.discovery.probe.shell.MultiTranslator;
import com.fennerix.discovery.probe.shell.Shell;
import com.fennerix.discovery.probe.shell.TranslateContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PackagesTranslator extends MultiTranslator
{

	public PackagesTranslator()
	{
		addTranslator(new HPUX(), Flavour.HPUX);
		addTranslator(new DPKG(), Flavour.UNKNOWN_LINUX);
		addTranslator(new RPM(), Flavour.UNKNOWN_LINUX);
		addTranslator(new PKGINFO(), Flavour.BSD);
	}

	public static class RPM extends AbstractTranslator
	{
		/**
		 * The query format prints each package as one line holding eight fields separated by " |
		 * ", in the same order as regex groups 1 to 8. Lines without the leading "PACKAGE: "
		 * marker fail to match.
		 */
		private CommandLine cmdBundles = addCommandLine("rpm", "-qa --queryformat 'PACKAGE: %{NAME} | %{VERSION}-%{RELEASE} | %{VENDOR} | %{LICENSE} | %{GROUP} | %{SUMMARY} | %{INSTALLTIME} | %{URL}\n'");
		/**
		 * Group 1 must hold at least one character, and groups 2 to 7 may be empty. Groups 2 to 7
		 * stop at the first "|", while group 8 takes the rest of the line, so the URL is the only
		 * field that may contain that character.
		 */
		private static Pattern rgxBundle = Pattern.compile("^PACKAGE: ([^\\|]+) \\| ([^\\|]*) \\| ([^\\|]*) \\| ([^\\|]*) \\| ([^\\|]*) \\| ([^\\|]*) \\| ([^\\|]*) \\| (.*)$");

		@Override
		protected void doRun(Shell shell, TranslateContext context)
		{
			// When no main computer system is returned, the translator stops before running rpm.
			ComputerSystem os = TranslatorUtil.getMainComputerSystem(context);
			if (os == null)
			{
				return;
			}
			for (String line : exec(shell, cmdBundles))
			{
				if (line.startsWith("#"))
				{
					continue;
				}
				Matcher m = rgxBundle.matcher(line);
				if (m.matches())
				{
					String product_name = m.group(1).trim();
					String product_version = m.group(2).trim();
					String product_vendor = m.group(3).trim();
					String product_license = m.group(4).trim();
					String product_group = m.group(5).trim();
					String product_summary = m.group(6).trim();
					String product_installtime = m.group(7).trim();
					String product_url = m.group(8).trim();

					// These placeholders are used only to build the product ID; the empty checks
					// further down test the original fields.
					String vendor = ((product_vendor == null) || product_vendor.isEmpty() ? "UnknownVendor" : product_vendor);
					String version = ((product_version == null) || product_version.isEmpty() ? "UnknownVersion" : product_version);

					// create a product instance
					String pkgElemUri = "" + vendor.hashCode() + "." + product_name.hashCode() + "." + version;
					// The ID above joins the vendor hash code, the name hash code and the raw
					// version text, so lines with equal vendor, name and version share one
					// Product. For example, an empty vendor becomes "UnknownVendor", giving "<hash
					// of UnknownVendor>.<hash of name>.<version>".
					Product pkg = context.getElement(Product.class, pkgElemUri);
					if (pkg == null)
					{
						pkg = new Product(context.getModelInstance());
						pkg.setInstanceID(pkgElemUri);
						pkg.setName(product_name);
						// Because the original field is tested rather than the placeholder, an
						// empty version leaves the product version unset.
						if (!product_version.isEmpty())
						{
							pkg.setVersion(product_version);
						}
						if (!product_vendor.isEmpty())
						{
							pkg.setVendor(product_vendor);
						}
						String description = "";
						if (!product_summary.isEmpty())
						{
							description = product_summary;
						}
						// With summary "GNU shell" and URL "U" the description becomes "GNU shell,
						// (U)"; with only a URL it is just "U".
						if (!product_url.isEmpty())
						{
							description += (description.isEmpty()) ? product_url : ", (" + product_url + ")";
						}
						// An empty result leaves the description unset instead of storing an empty
						// string.
						if (!description.isEmpty())
						{
							pkg.setDescription(description);
						}
					}

					// create an installed-product instance
					String installedProdElemId = os.getInstanceID() + ".application." + "." + product_name.hashCode();
					// The ID above uses only the system ID and the name hash, in the form "<system
					// id>.application..<hash>". Two rows with the same name but different versions
					// therefore map to one InstalledProduct, and only the first row creates and
					// links it.
					InstalledProduct installedProd = context.getElement(InstalledProduct.class, installedProdElemId);
					if (installedProd == null)
					{
						installedProd = new InstalledProduct(context.getModelInstance());
						installedProd.setInstanceID(installedProdElemId);
						installedProd.setName(product_name);
						if (!product_version.isEmpty())
						{
							installedProd.setProductVersion(product_version);
						}
						if (!product_vendor.isEmpty())
						{
							installedProd.setProductVendor(product_vendor);
						}
						if (!product_summary.isEmpty())
						{
							installedProd.setDescription(product_summary);
						}
						// Install time, URL, license and group are each stored as a custom
						// attribute under a fixed key, and only when non-empty.
						if (!product_installtime.isEmpty())
						{
							installedProd.setCustomAttribute("installTime", product_installtime);
						}
						if (!product_url.isEmpty())
						{
							installedProd.setCustomAttribute("url", product_url);
						}
						if (!product_license.isEmpty())
						{
							installedProd.setCustomAttribute("license", product_license);
						}
						if (!product_group.isEmpty())
						{
							installedProd.setCustomAttribute("group", product_group);
						}
						// Linking happens only for a newly created InstalledProduct. The Product
						// it joins may be one found earlier by ID.
						pkg.assocAddInstalledProductImageCollection(installedProd);
						os.assocAddMemberOfCollectionCollection(installedProd);
					}
				}
			}
		}
	}

	public static class PKGINFO extends AbstractTranslator
	{
		/**
		 * pkg_info runs with no arguments; each data line is read as a name token, whitespace,
		 * then a summary.
		 */
		private CommandLine cmdBundles = addCommandLine("pkg_info", null);
		/**
		 * Group 1 is the first run of non-space characters and group 2 is everything after the
		 * following whitespace. A line that starts with whitespace, or has no whitespace after the
		 * name, does not match.
		 */
		private static Pattern rgxBundle = Pattern.compile("^([^\\s]+)\\s+(.*)$");

		@Override
		protected void doRun(Shell shell, TranslateContext context)
		{
			ComputerSystem os = TranslatorUtil.getMainComputerSystem(context);
			if (os == null)
			{
				return;
			}
			for (String line : exec(shell, cmdBundles))
			{
				if (line.startsWith("#"))
				{
					continue;
				}
				Matcher m = rgxBundle.matcher(line);
				if (m.matches())
				{
					String product_name = m.group(1).trim();
					String product_summary = m.group(2).trim();

					// pkg_info supplies no separate vendor or version, so every product ID carries
					// both placeholders. Products then differ only by name hash, and the Product
					// gets no version or vendor set.
					String vendor = "UnknownVendor";
					String version = "UnknownVersion";

					// create a product instance
					String pkgElemUri = "" + vendor.hashCode() + "." + product_name.hashCode() + "." + version;
					Product pkg = context.getElement(Product.class, pkgElemUri);
					if (pkg == null)
					{
						pkg = new Product(context.getModelInstance());
						pkg.setInstanceID(pkgElemUri);
						pkg.setName(product_name);
						if (!product_summary.isEmpty())
						{
							pkg.setDescription(product_summary);
						}
					}

					// create an installed-product instance
					String installedProdElemId = os.getInstanceID() + ".application." + "." + product_name.hashCode();
					InstalledProduct installedProd = context.getElement(InstalledProduct.class, installedProdElemId);
					if (installedProd == null)
					{
						installedProd = new InstalledProduct(context.getModelInstance());
						installedProd.setInstanceID(installedProdElemId);
						installedProd.setName(product_name);
						if (!product_summary.isEmpty())
						{
							installedProd.setDescription(product_summary);
						}
						pkg.assocAddInstalledProductImageCollection(installedProd);
						os.assocAddMemberOfCollectionCollection(installedProd);
					}
				}
			}
		}
	}

	public static class HPUX extends AbstractTranslator
	{
		/**
		 * Each bundle row is expected as name, version and description separated by whitespace.
		 */
		private CommandLine cmdBundles = addCommandLine("swlist", "-l bundle");
		/**
		 * Leading whitespace is allowed. A row with only a name and a version fails, because
		 * whitespace must follow the version token.
		 */
		private static Pattern rgxBundle = Pattern.compile("^\\s*([^\\s]+)\\s+([^\\s]+)\\s+(.*)$");

		@Override
		protected void doRun(Shell shell, TranslateContext context)
		{
			ComputerSystem os = TranslatorUtil.getMainComputerSystem(context);
			if (os == null)
			{
				return;
			}
			for (String line : exec(shell, cmdBundles))
			{
				if (line.startsWith("#"))
				{
					continue;
				}
				Matcher m = rgxBundle.matcher(line);
				if (m.matches())
				{
					String product_name = m.group(1).trim();
					String product_version = m.group(2).trim();
					String product_description = m.group(3).trim();

					String vendor = "UnknownVendor";
					// No placeholder is needed, because group 2 always holds at least one
					// non-space character.
					String version = product_version;

					// create a product instance
					String pkgElemUri = "" + vendor.hashCode() + "." + product_name.hashCode() + "." + version;
					Product pkg = context.getElement(Product.class, pkgElemUri);
					if (pkg == null)
					{
						pkg = new Product(context.getModelInstance());
						pkg.setInstanceID(pkgElemUri);
						pkg.setName(product_name);
						// The version is set without an empty check for the same reason: the regex
						// guarantees it is non-empty.
						pkg.setVersion(product_version);
						if (!product_description.isEmpty())
						{
							pkg.setDescription(product_description);
						}
					}

					// create an installed-product instance
					String installedProdElemId = os.getInstanceID() + ".application." + "." + product_name.hashCode();
					InstalledProduct installedProd = context.getElement(InstalledProduct.class, installedProdElemId);
					if (installedProd == null)
					{
						installedProd = new InstalledProduct(context.getModelInstance());
						installedProd.setInstanceID(installedProdElemId);
						installedProd.setName(product_name);
						installedProd.setProductVersion(product_version);
						if (!product_description.isEmpty())
						{
							installedProd.setDescription(product_description);
						}
						pkg.assocAddInstalledProductImageCollection(installedProd);
						os.assocAddMemberOfCollectionCollection(installedProd);
					}
				}
			}
		}
	}

	/**
	 * Each dpkg -l row starts with a two-character status code, followed by name, version,
	 * architecture and description.
	 */
	public static class DPKG extends AbstractTranslator
	{
		private CommandLine cmdBundles = addCommandLine("dpkg", "-l");
		/**
		 * The status must be exactly two letters or digits followed by whitespace, so header lines
		 * such as "Desired=..." fail to match. The optional group consumes the token after the
		 * version whenever more text follows it. For "ii  bash  5.1-2  amd64  GNU Bourne shell",
		 * group 3 is "GNU Bourne shell".
		 */
		private static Pattern rgxBundle = Pattern.compile("^\\s*[a-z0-9]{2}\\s+([^\\s]+)\\s+([^\\s]+)\\s+(?:[^\\s]+\\s+)?(.*)$", Pattern.CASE_INSENSITIVE);

		@Override
		protected void doRun(Shell shell, TranslateContext context)
		{
			ComputerSystem os = TranslatorUtil.getMainComputerSystem(context);
			if (os == null)
			{
				return;
			}
			for (String line : exec(shell, cmdBundles))
			{
				if (line.startsWith("#"))
				{
					continue;
				}
				// Lines beginning with "|", such as the "||/ Name" column header, are dropped
				// before matching.
				if (line.startsWith("|"))
				{
					continue;
				}
				Matcher m = rgxBundle.matcher(line);
				if (m.matches())
				{
					String product_name = m.group(1).trim();
					String product_version = m.group(2).trim();
					String product_description = m.group(3).trim();

					// dpkg gives no vendor, so the ID combines the placeholder vendor with the
					// real version.
					String vendor = "UnknownVendor";
					String version = product_version;

					// create a product instance
					String pkgElemUri = "" + vendor.hashCode() + "." + product_name.hashCode() + "." + version;
					Product pkg = context.getElement(Product.class, pkgElemUri);
					if (pkg == null)
					{
						pkg = new Product(context.getModelInstance());
						pkg.setInstanceID(pkgElemUri);
						pkg.setName(product_name);
						pkg.setVersion(product_version);
						if (!product_description.isEmpty())
						{
							pkg.setDescription(product_description);
						}
					}

					// create an installed-product instance
					String installedProdElemId = os.getInstanceID() + ".application." + "." + product_name.hashCode();
					InstalledProduct installedProd = context.getElement(InstalledProduct.class, installedProdElemId);
					if (installedProd == null)
					{
						installedProd = new InstalledProduct(context.getModelInstance());
						installedProd.setInstanceID(installedProdElemId);
						installedProd.setName(product_name);
						installedProd.setProductVersion(product_version);
						if (!product_description.isEmpty())
						{
							installedProd.setDescription(product_description);
						}
						pkg.assocAddInstalledProductImageCollection(installedProd);
						os.assocAddMemberOfCollectionCollection(installedProd);
					}
				}
			}
		}
	}
}
