/*
 * Reads one configuration item row and extracts metadata from its SDMPackageDigest XML column.
 * CI_ID and IsExpired are read from the row on each call. Title, publisher, version, technology,
 * product code, package code and method body are fields that stay null until
 * getApplicationMetaData and getDeploymentTypeMetaData run, so those two parsers must be called
 * before the matching getters. Each parser turns the XML into a DOM document through XmlUtil and
 * walks a fixed element path below the first AppMgmtDigest element.
 */
package com.fennerix.discovery.probe.sccm.sqlresponse;

import com.fennerix.discovery.probe.sccm.ResultTableRow;
import com.fennerix.util.xml.XmlUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SCCMSqlRowConfigurationItem extends SCCMSqlRow {

	/**
	 * Title, publisher and version are set only by getApplicationMetaData.
	 */
	private String title;
	private String publisher;
	private String version;
	/**
	 * These four fields are set only by getDeploymentTypeMetaData. When several deployment types
	 * carry a value, the last one read overwrites the earlier ones.
	 */
	private String productCode;
	private String technology;
	private String packageCode;
	private String methodBody;

	public SCCMSqlRowConfigurationItem(ResultTableRow row) {
		super(row);

	}

	public String getCI_ID() {
		Integer CI_ID = (Integer) getObject("CI_ID");
		return (CI_ID != null) ? CI_ID.toString() : null; 
	}
	/**
	 * An IsExpired value of 0 gives false and 1 gives true, while any other value or an absent
	 * value gives null.
	 */
	public Boolean getIsExpired() {
		return makeIntegerBoolean((Integer) getObject("IsExpired"));
	}
	public String getTitle() {
		return this.title;
	}
	public String getPublisher() {
		return this.publisher;
	}
	public String getVersion() {
		return this.version;
	}
	public String getProductCode()
	{
		// A non-blank explicit product code takes priority and is returned trimmed, so " X1 "
		// gives "X1". The method body is consulted only when this is null or blank.
		if ((productCode != null) && !productCode.trim().equals("")) {
			return productCode.trim();
		}
		else if (methodBody != null && !methodBody.trim().equals("") && (methodBody.contains("<ProductCode>"))) {
			// take the product code out of the method body
			String prodcode = methodBody.split("<ProductCode>")[1].split("</ProductCode>")[0];
			// A blank extracted value is reported as null rather than as an empty string.
			if (prodcode == null || prodcode.trim().equals("")) return null;
			return prodcode.trim();
		}
		return null;
	}
	public String getPackageCode()
	{
		return this.packageCode;
	}
	public String getTechnology()
	{
		return this.technology;
	}

	
	/**
	 *  Reads Technology, ProductCode, PackageCode and MethodBody from the SDMPackageDigest XML:
	 *  <AppMgmtDigest>
	 *   <p1:DeploymentType>
	 *    <p1:Installer>
	 *     <p1:DetectAction>
	 *      <p1:Args>
	 */
	public void getDeploymentTypeMetaData()
	{
		String xml = (String) getObject("SDMPackageDigest");
		org.w3c.dom.Document document = XmlUtil.toDocument(xml);
		
		// If XmlUtil yields no document, the method returns and leaves every field as it was.
		if (document == null) return;

		// Only the first AppMgmtDigest element in the document is searched.
		org.w3c.dom.Node AppMgmtDigest = document.getElementsByTagName("AppMgmtDigest").item(0).cloneNode(true);
		org.w3c.dom.NodeList AppMgmtDigestChildren = AppMgmtDigest.getChildNodes();

		for (int i=0;i<AppMgmtDigestChildren.getLength();i++){

			org.w3c.dom.Node _child = AppMgmtDigestChildren.item(i).cloneNode(true);

			// Names are compared ignoring case but include the literal p1 prefix, so matching
			// depends on the digest using exactly that prefix.
			if (_child.getNodeName().equalsIgnoreCase("p1:DeploymentType")){


				org.w3c.dom.NodeList _DeploymentTypeChildren = _child.cloneNode(true).getChildNodes();
				for( int a=0;a<_DeploymentTypeChildren.getLength(); a++){
					org.w3c.dom.Node _deploy_child = _DeploymentTypeChildren.item(a).cloneNode(true);

					if (_deploy_child.getNodeName().equalsIgnoreCase("p1:Installer")){

						org.w3c.dom.NodeList _InstallerChildren = _deploy_child.cloneNode(true).getChildNodes();

						for( int b=0;b<_InstallerChildren.getLength(); b++){
							org.w3c.dom.Node _installer_child = _InstallerChildren.item(b).cloneNode(true);

							if (_installer_child.getNodeName().equalsIgnoreCase("p1:DetectAction")){

								org.w3c.dom.NodeList _DetectActionChildren = _installer_child.cloneNode(true).getChildNodes();

								for( int c=0;c<_DetectActionChildren.getLength(); c++){
									org.w3c.dom.Node _detect_child = _DetectActionChildren.item(c).cloneNode(true);

									if (_detect_child.getNodeName().equalsIgnoreCase("p1:Args")){

										org.w3c.dom.NodeList _ArgsChildren = _detect_child.cloneNode(true).getChildNodes();

										for( int d=0;d<_ArgsChildren.getLength(); d++){

											org.w3c.dom.Node _args_child = _ArgsChildren.item(d).cloneNode(true);
											// Nodes without attributes, such as text nodes, and
											// elements without a Name attribute are skipped.
											if (_args_child.getAttributes() == null || _args_child.getAttributes().getNamedItem("Name") == null) continue;

											
											// The Name attribute is matched through its toString
											// form, for example Name="ProductCode", and the Arg
											// element's text content becomes the field value.
											if (_args_child.getAttributes().getNamedItem("Name").toString().equalsIgnoreCase("Name=\"ProductCode\""))
												productCode = _args_child.getTextContent();
											else if (_args_child.getAttributes().getNamedItem("Name").toString().equalsIgnoreCase("Name=\"PackageCode\""))
												packageCode = _args_child.getTextContent();
											else if (_args_child.getAttributes().getNamedItem("Name").toString().equalsIgnoreCase("Name=\"MethodBody\""))
												methodBody = _args_child.getTextContent();
										}

									}
								}

							}
						}

					}else if(_deploy_child.getNodeName().equalsIgnoreCase("p1:Technology")){
						// Technology comes from a p1:Technology element directly under
						// DeploymentType, a sibling of Installer rather than a child of it.
						technology = _deploy_child.getTextContent();
					}
				}
			}
		}



	}

	/**
	 * Reads Title, Publisher and Version from the SDMPackageDigest XML:
	 * <AppMgmtDigest>
	 *  <Application>
	 *   <DisplayInfo>
	 *    <Info>
	 */
	public void getApplicationMetaData()
	{
		String xml = (String) getObject("SDMPackageDigest");
		Document document = XmlUtil.toDocument(xml);
		if (document == null) return;

		// Uses the same first-AppMgmtDigest lookup as the deployment parser, but the path here is
		// Application, DisplayInfo, Info, with no p1 prefix.
		org.w3c.dom.Node AppMgmtDigest = document.getElementsByTagName("AppMgmtDigest").item(0).cloneNode(true);
		org.w3c.dom.NodeList AppMgmtDigestChildren = AppMgmtDigest.getChildNodes();

		for (int i=0;i<AppMgmtDigestChildren.getLength();i++){

			org.w3c.dom.Node _child = AppMgmtDigestChildren.item(i).cloneNode(true);

			if (_child.getNodeName().equalsIgnoreCase("Application")){

				org.w3c.dom.NodeList _ApplicationChildren = _child.cloneNode(true).getChildNodes();
				for( int a=0;a<_ApplicationChildren.getLength(); a++){
					org.w3c.dom.Node _app_child = _ApplicationChildren.item(a).cloneNode(true);

					if (_app_child.getNodeName().equalsIgnoreCase("DisplayInfo")){

						org.w3c.dom.NodeList _DisplayInfoChildren = _app_child.cloneNode(true).getChildNodes();

						for( int b=0;b<_DisplayInfoChildren.getLength(); b++){
							org.w3c.dom.Node _display_child = _DisplayInfoChildren.item(b).cloneNode(true);

							if (_display_child.getNodeName().equalsIgnoreCase("Info")){

								org.w3c.dom.NodeList _InfoChildren = _display_child.cloneNode(true).getChildNodes();

								for( int c=0;c<_InfoChildren.getLength(); c++){
									org.w3c.dom.Node _info_child = _InfoChildren.item(c).cloneNode(true);

									// Every matching Info child overwrites its field, so the last
									// Info element that contains a Title, Publisher or Version
									// decides the value.
									if (_info_child.getNodeName().equalsIgnoreCase("Title")){
										title = _info_child.getTextContent().toString();
									}else if (_info_child.getNodeName().equalsIgnoreCase("Publisher")){
										publisher = _info_child.getTextContent().toString();
									}else if (_info_child.getNodeName().equalsIgnoreCase("Version")){
										version = _info_child.getTextContent().toString();
									}

								}
							}
						}

					}
				}
			}
		}
	}
}
