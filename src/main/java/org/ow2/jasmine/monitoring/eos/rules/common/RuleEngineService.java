/*
 * Forwards rule-package operations to a rules manager chosen by rule-engine name: start and stop,
 * status, listing, saving, deleting, compiling, name checks, and XML export and import. Every
 * public method first calls getRuleEngineManager. On the first use of a name, that method finds
 * the manager factory through the OSGi bundle context and caches the manager in droolsManagers, so
 * later calls reuse it. Before saving, deleting, compiling or exporting, a package passes through
 * rebuildPackage, which copies visual packages into new model objects. XML export writes files
 * under a temp folder and returns a small DOM document that describes the file to download.
 */
package org.ow2.jasmine.monitoring.eos.rules.common;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.osgi.framework.ServiceReference;
import org.ow2.jasmine.monitoring.eos.common.osgi.OSGiManager;
import org.ow2.jasmine.rules.manager.model.IRulePackage;
import org.ow2.jasmine.rules.manager.model.textual.ITextualRulePackage;
import org.ow2.jasmine.rules.manager.model.visual.ILHSElement;
import org.ow2.jasmine.rules.manager.model.visual.IRHSElement;
import org.ow2.jasmine.rules.manager.model.visual.IRule;
import org.ow2.jasmine.rules.manager.model.visual.IVisualRulePackage;
import org.ow2.jasmine.rules.manager.model.visual.LogicalExpression;
import org.ow2.jasmine.rules.manager.model.visual.Rule;
import org.ow2.jasmine.rules.manager.model.visual.VisualRulePackage;
import org.ow2.jasmine.rules.manager.service.IDroolsManager;
import org.ow2.jasmine.rules.manager.service.IDroolsManagerFactory;
import org.ow2.jasmine.rules.manager.service.RulePackageCompilationError;
import org.ow2.jasmine.rules.manager.service.RulePackageSaveReport;
import org.ow2.util.log.Log;
import org.ow2.util.log.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class RuleEngineService implements Serializable {

	/**
     * Generated serial UID
     */
    private static final long serialVersionUID = 1943812711958376631L;

	private static Log logger = LogFactory.getLog(RuleEngineService.class);

	/**
	 * Export folder: an "EoS.temp" directory under the JVM temp directory. It ends with a
	 * separator so file names can be appended to it directly.
	 */
	private final String tempDir = System.getProperty("java.io.tmpdir")+File.separatorChar+"EoS.temp"+File.separatorChar;

    private static final int DEFAULT_BUFFER_SIZE = 2048;

    OSGiManager osgiManager = new OSGiManager();

    /**
     * Overwritten on each cache miss in getRuleEngineManager, so it holds only the factory from
     * the most recent lookup.
     */
    IDroolsManagerFactory managerFactory;

    /**
     * Maps each rule-engine name to its manager. Filled lazily by getRuleEngineManager, and
     * nothing in this class removes entries.
     */
    private Map<String,IDroolsManager> droolsManagers = new HashMap<String,IDroolsManager>();

    public void start(String ruleEngineName) throws Exception{
    	IDroolsManager ruleEngineManager = getRuleEngineManager(ruleEngineName);

   		ruleEngineManager.start();
    }


    public void stop(String ruleEngineName) throws Exception{
    	IDroolsManager ruleEngineManager = getRuleEngineManager(ruleEngineName);

   		ruleEngineManager.stop();
    }

    /**
     * The state string is always set, but the package fields are filled only when the state is
     * RUNNING. In any other state, deployedPackages stays null and nbDeployedPackages stays 0.
     */
    public RuleEngineStatus getRuleEngineStatus(String ruleEngineName) throws Exception {
    	IDroolsManager ruleEngineManager = getRuleEngineManager(ruleEngineName);

		RuleEngineStatus res = new RuleEngineStatus();
		res.ruleEngineName = ruleEngineName;
   		res.engineStatus = ruleEngineManager.getState().toString();
    	switch (ruleEngineManager.getState()) {
    		case RUNNING :
    		{
    			List<String> deployedPackagesNames = ruleEngineManager.getDeployedPackagesNames();
    			if (deployedPackagesNames != null){
    				res.nbDeployedPackages = deployedPackagesNames.size();
    				Iterator<String> it = deployedPackagesNames.iterator();
    				int i=0;
    				while(it.hasNext()){
    					// Joins the names with ", ". For ["a","b","c"] the value grows "a", then
    					// "a, b", then "a, b, c". An empty list leaves deployedPackages null with
    					// a count of 0.
    					if (i == 0){
    						res.deployedPackages = it.next();
    					}else{
    						String nextPackage = ", " + it.next();
    						res.deployedPackages = res.deployedPackages.concat(nextPackage);
    					}
    					i++;
    				}
    			}
    			break;
			}
			default:
				break;
   		}

   		return res;
    }

    public List<IRulePackage> getRulePackages(String ruleEngineName) throws Exception {
    	IDroolsManager ruleEngineManager = getRuleEngineManager(ruleEngineName);

    	IRulePackage[] res = ruleEngineManager.getRulePackages();

    	// A null array from the manager becomes an empty list. Otherwise Arrays.asList gives a
    	// fixed-size list backed by the returned array.
    	if (res != null){
			return Arrays.asList(res);
    	}else{
    		return new ArrayList<IRulePackage>();
    	}
    }

    public IRulePackage getRulePackage(String rulePackageSystemName, String ruleEngineName) throws Exception {
    	IDroolsManager ruleEngineManager = getRuleEngineManager(ruleEngineName);

    	return ruleEngineManager.getRulePackage(rulePackageSystemName);
    }

    public RulePackageSaveReport saveRulePackage(IRulePackage rulePackage, String ruleEngineName) throws Exception {
    	IDroolsManager ruleEngineManager = getRuleEngineManager(ruleEngineName);

        // rebuildPackage returns null for a package that is neither textual nor visual, and that
        // null is what reaches the manager.
        return ruleEngineManager.commitRulePackageChanges(rebuildPackage(rulePackage));
    }

    public void deleteRulePackage(IRulePackage rulePackage, String ruleEngineName) throws Exception {
    	IDroolsManager ruleEngineManager = getRuleEngineManager(ruleEngineName);

		ruleEngineManager.deleteRulePackage(rebuildPackage(rulePackage));
    }

    public List<RulePackageCompilationError> compileRulePackage(IRulePackage rulePackage, String ruleEngineName) throws Exception {
    	IDroolsManager ruleEngineManager = getRuleEngineManager(ruleEngineName);

        return ruleEngineManager.checkCompilation(rebuildPackage(rulePackage));
    }

    public Boolean checkNameAvailability(String systemName, String ruleEngineName) throws Exception {
    	IDroolsManager ruleEngineManager = getRuleEngineManager(ruleEngineName);

        return ruleEngineManager.checkNameAvailability(systemName);
    }

    public Document exportRulePackagesAsXML(List<IRulePackage> rulePackages, String ruleEngineName) throws Exception {
    	IDroolsManager ruleEngineManager = getRuleEngineManager(ruleEngineName);

    	// Creates the export folder and any missing parents. If it already exists, mkdirs just
    	// returns false.
    	File tmpDirFile = new File(tempDir);
    	tmpDirFile.mkdirs();

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
        String date = dateFormat.format(new Date());

        DocumentBuilder docBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();

        Document fileToDownloadInfo = docBuilder.newDocument();
        Element fileToDownloadInfoNode = fileToDownloadInfo.createElement("file");
        fileToDownloadInfo.appendChild(fileToDownloadInfoNode);

        List<File> files = new ArrayList<File>();
        for (IRulePackage rulePackage: rulePackages){
        	// The file name is the part of the system name after its last dot, plus the timestamp.
        	// For example, "a.b.Alerts" gives "Alerts_<timestamp>.xml". A name with no dot is used
        	// whole, because lastIndexOf returns -1 and substring(0) keeps every character.
        	File file = new File(tempDir + rulePackage.getSystemName().substring(rulePackage.getSystemName().lastIndexOf(".")+1) + "_" + date + ".xml");
        	try (FileOutputStream fileOutStream = new FileOutputStream(file)) {
        		// getBytes encodes the exported XML with the platform default charset.
        		fileOutStream.write(ruleEngineManager.exportRulePackageToXML(rebuildPackage(rulePackage)).getBytes());
        	}
        	files.add(file);
        }
        // More than one file is bundled into a zip, and exactly one file is described directly.
        // With an empty input list, the "file" element is returned with no text and no attributes.
        if (files.size() > 1){
        	File zipFile = new File(tempDir + "XML_packages_" + date + ".zip");
        	FileOutputStream dest = new FileOutputStream(zipFile);
        	try (ZipOutputStream zipOut = new ZipOutputStream(new BufferedOutputStream(dest))) {
	            byte data[] = new byte[DEFAULT_BUFFER_SIZE];
	            for (int i = 0; i < files.size(); i++) {
	                FileInputStream fi = new FileInputStream(files.get(i));
	                try (BufferedInputStream origin = new BufferedInputStream(fi, DEFAULT_BUFFER_SIZE)) {
		                ZipEntry entry = new ZipEntry(files.get(i).getName());
		                zipOut.putNextEntry(entry);
		                int count;
		                // Copies each file into its zip entry in chunks of up to
		                // DEFAULT_BUFFER_SIZE bytes. read returns -1 at end of file.
		                while ((count = origin.read(data, 0, DEFAULT_BUFFER_SIZE)) != -1) {
		                	zipOut.write(data, 0, count);
		                }
	                }
	            }
        	}
            // The try-with-resources block has closed the zip stream by this point, so
            // zipFile.length() reflects the finished archive.
            fileToDownloadInfoNode.setTextContent(zipFile.getAbsolutePath());
            fileToDownloadInfoNode.setAttribute("name", zipFile.getName());
            // Size in whole kilobytes, rounded down: a 3000-byte archive reports "2" and anything
            // under 1024 bytes reports "0".
            fileToDownloadInfoNode.setAttribute("size", String.valueOf(zipFile.length()/1024L));
        }else if (files.size() == 1){
            fileToDownloadInfoNode.setTextContent(files.get(0).getAbsolutePath());
            fileToDownloadInfoNode.setAttribute("name", files.get(0).getName());
            fileToDownloadInfoNode.setAttribute("size", String.valueOf(files.get(0).length()/1024L));
        }
        return fileToDownloadInfo;
    }

    public IRulePackage importRulePackageFromXML(String filePath, String ruleEngineName) throws Exception {
    	IDroolsManager ruleEngineManager = getRuleEngineManager(ruleEngineName);

        StringBuilder fileContent = new StringBuilder();

        // Reads line by line and rejoins the lines with the platform line separator, so original
        // line endings are normalised. The result is trimmed before import, which drops leading
        // and trailing whitespace.
        BufferedReader input =  new BufferedReader(new FileReader(new File(filePath)));
        String line = null;
        while (( line = input.readLine()) != null){
        	fileContent.append(line);
        	fileContent.append(System.getProperty("line.separator"));
        }
        input.close();

        return ruleEngineManager.importRulePackageFromXML(fileContent.toString().trim());
    }

    @SuppressWarnings("unchecked")
	private IDroolsManager getRuleEngineManager(String ruleEngineName) throws Exception {
    	// On a cache miss, asks the bundle context for the IDroolsManagerFactory service and
    	// requests the named manager from it. Any exception along the way is wrapped with a fixed
    	// message, and nothing is cached in that case.
    	if (!droolsManagers.containsKey(ruleEngineName)){
    		try{
		    	ServiceReference managerFactoryRef = osgiManager.getBundleContext().getServiceReference(IDroolsManagerFactory.class.getName());
		        managerFactory = (IDroolsManagerFactory)osgiManager.getBundleContext().getService(managerFactoryRef);

		        droolsManagers.put(ruleEngineName,managerFactory.getManager(ruleEngineName));
    		}catch (Exception e){
    			throw new Exception("Could not connect to the rule engine manager",e);
    		}
    	}
    	return droolsManagers.get(ruleEngineName);
    }

    /**
     * Copies a visual rule package into fresh model objects; textual packages are returned as is.
     */
    private IRulePackage rebuildPackage(IRulePackage rulePackage) {
    	// The textual check comes first, so an object implementing both interfaces is returned
    	// unchanged.
    	if (rulePackage instanceof ITextualRulePackage) {
    		return rulePackage;
    	}else if (rulePackage instanceof IVisualRulePackage) {
    		IVisualRulePackage convertedRP = new VisualRulePackage();
    		convertedRP.setDescription(rulePackage.getDescription());
    		convertedRP.setDisplayName(rulePackage.getDisplayName());
    		convertedRP.setPreviousSystemName(rulePackage.getPreviousSystemName());
    		convertedRP.setRuleEngineInstanceName(rulePackage.getRuleEngineInstanceName());
    		convertedRP.setState(rulePackage.getState());
    		convertedRP.setSystemName(rulePackage.getSystemName());

    		ArrayList<String> convertedImports = new ArrayList<String>();
    		// Imports, variables and rule lists are copied element by element into new lists, so
    		// the result shares no list instances with the input at these levels.
    		for (String importStatement : ((IVisualRulePackage) rulePackage).getImports()) {
    			convertedImports.add(importStatement);
    		}
    		convertedRP.setImports(convertedImports);

    		ArrayList<IRule> convertedRules = new ArrayList<IRule>();
    		for (IRule rule : ((IVisualRulePackage) rulePackage).getRules()) {
    			IRule convertedRule = new Rule();
    			convertedRule.setName(rule.getName());

    			ArrayList<String> convertedVariables = new ArrayList<String>();
    			for (String variable : rule.getVariables()) {
    				convertedVariables.add(variable);
    			}
    			convertedRule.setVariables(convertedVariables);

    			ArrayList<ILHSElement> convertedLHS = new ArrayList<ILHSElement>();
    			for (ILHSElement lhsElement : rule.getLHS()) {
    				// LHS elements go through the recursive copy. RHS elements below are passed
    				// through unchanged, so rebuilt rules still share them with the source.
    				convertedLHS.add(rebuildLHSElement(lhsElement));
    			}
    			convertedRule.setLHS(convertedLHS);

    			ArrayList<IRHSElement> convertedRHS = new ArrayList<IRHSElement>();
    			for (IRHSElement rhsElement : rule.getRHS()) {
    				convertedRHS.add(rebuildRHSElement(rhsElement));
    			}
    			convertedRule.setRHS(convertedRHS);
    			convertedRules.add(convertedRule);
    		}
    		convertedRP.setRules(convertedRules);
    		return convertedRP;
    	}
    	// Any other kind of package yields null.
    	return null;
    }

    /**
     * Recursively copies LogicalExpression trees: every nested expression becomes a new object
     * with the same operator, and other elements are reused as is. For (A and (B or C)), two new
     * expressions are created while A, B and C are shared with the input.
     */
    private ILHSElement rebuildLHSElement(ILHSElement element) {
    	if (element instanceof LogicalExpression) {
    		LogicalExpression convertedLogicalExpression = new LogicalExpression();
    		convertedLogicalExpression.setOperator(((LogicalExpression) element).getOperator());
    		ArrayList<ILHSElement> convertedOperands = new ArrayList<ILHSElement>();
    		for (ILHSElement lhsElement : ((LogicalExpression) element).getOperands()) {
    			convertedOperands.add(rebuildLHSElement(lhsElement));
    		}
    		convertedLogicalExpression.setOperands(convertedOperands);
    		return convertedLogicalExpression;
    	}
    	return element;
    }

    /**
     * Returns the same instance, so RHS elements are shared between the source and the rebuilt
     * package.
     */
    private IRHSElement rebuildRHSElement(IRHSElement element) {
    	return element;
    }

}
