/*
 * Fills an OperatingSystem's name, caption, description and version from distribution release
 * files read with cat. populateOsInformation picks one of three extractors, each holding the
 * shell, translator, distribution and target object it is given. Each reads the files its
 * distribution lists and stops at the first one that yields usable content. The Ubuntu extractor
 * runs the default logic first, then overrides it with values parsed from DISTRIB_ keys.
 */
package com.fennerix.discovery.probe.shell.trans;

import com.fennerix.cim.system.operatingsystem.OperatingSystem;
import com.fennerix.discovery.probe.shell.Shell;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DistUtil
{
    /**
     * System_Release is checked before uname. Otherwise, uname text containing "ubuntu" in any
     * letter case picks the Ubuntu extractor and forces Ubuntu_Linux, whose file list then drives
     * parsing. A null uname output counts as empty and falls to the default extractor.
     */
    public static void populateOsInformation(Shell shell, AbstractTranslator translator, LinuxDistribution dist, String unameOutput, OperatingSystem os)
    {
        String unameLC = (unameOutput!=null)?unameOutput.toLowerCase():"";
        
        if(dist == LinuxDistribution.System_Release)
        {
            DistUtil.SystemReleaseExtractor extractor = new SystemReleaseExtractor(shell, translator, dist, unameOutput, os);
            extractor.populate();
        } else if(unameLC.contains("ubuntu"))
        {
            DistUtil.UbuntuExtractor extractor = new UbuntuExtractor(shell, translator, LinuxDistribution.Ubuntu_Linux, unameOutput, os);
            extractor.populate();
        } else
        {
            DistUtil.DefaultExtractor extractor = new DefaultExtractor(shell, translator, dist, unameOutput, os);
            extractor.populate();
        }
    }

    public static class UbuntuExtractor extends DistUtil.DefaultExtractor
    {
        /**
         * The keys are the names populate reads back; each pattern captures everything after its
         * KEY= text.
         */
        private static Map<String, Pattern> patternMap;
        static {
            patternMap = new HashMap<String, Pattern>();
            patternMap.put("id", Pattern.compile(".*DISTRIB_ID=(.+)"));
            patternMap.put("release", Pattern.compile(".*DISTRIB_RELEASE=(.+)"));
            patternMap.put("codename", Pattern.compile(".*DISTRIB_CODENAME=(.+)"));
            patternMap.put("description", Pattern.compile(".*DISTRIB_DESCRIPTION=(.+)"));
        }
        
        public UbuntuExtractor(Shell shell, AbstractTranslator translator, LinuxDistribution dist, String unameOutput, OperatingSystem os)
        {
            super(shell, translator, dist, unameOutput, os);
        }

        /**
         * The default population runs first, so its enum name and first file line stay when no
         * file yields both id and release.
         */
        @Override
        public void populate()
        {
            super.populate();
            for(String file : dist.getFiles())
            {
                Map<String, String> result = new HashMap<String, String>();
                List<String> output = translator.exec(shell, new CommandLine("cat", file), false);
                if(output != null)
                {
                    for(String line : output)
                    {
                        // The map is fresh for each file, and a later line for the same key
                        // overwrites an earlier one.
                        for(Map.Entry<String, Pattern> entry : patternMap.entrySet())
                        {
                            Matcher m = entry.getValue().matcher(line);
                            if(m.matches())
                            {
                                result.put(entry.getKey(), m.group(1));
                            }
                        }
                    }
                }
                if(!result.isEmpty())
                {
                    String distribId = result.get("id");
                    String distribRelease = result.get("release");
                    // Both keys are needed: e.g. DISTRIB_ID=Foo and DISTRIB_RELEASE=1.0 set name,
                    // caption and description to "Foo 1.0" and version to "1.0", then end the file
                    // loop.
                    if(distribId != null && distribRelease != null)
                    {
                        String caption = distribId.trim() + " " + distribRelease.trim();
                        os.setName(caption);
                        os.setCaption(caption);
                        os.setDescription(caption);
                        os.setVersion(distribRelease.trim());
                        break;
                    }
                }
            }
        }
    }
    
    public static class SystemReleaseExtractor extends DistUtil.DefaultExtractor
    {
        public SystemReleaseExtractor(Shell shell, AbstractTranslator translator, LinuxDistribution dist, String unameOutput, OperatingSystem os)
        {
            super(shell, translator, dist, unameOutput, os);
        }

        /**
         * The first non-empty file line replaces name, caption and description whole, and no
         * version is set.
         */
        @Override
        public void populate()
        {
            os.setName(dist.name());
            os.setCaption(dist.name());
            for(String file : dist.getFiles())
            {
                String resOneLine = translator.execOneLine(shell, "cat", file);
                if(resOneLine!=null && !resOneLine.isEmpty())
                {
                    //put full string as OS caption with all versioning information, (no need to parse)
                    os.setName(resOneLine);
                    os.setDescription(resOneLine);
                    os.setCaption(resOneLine);
                    break;
                }
            }
        }
    }

    public static class DefaultExtractor
    {
        protected final Shell shell;
        protected final AbstractTranslator translator;
        protected final LinuxDistribution dist;
        protected final OperatingSystem os;
        protected final String unameString;

        public DefaultExtractor(Shell shell, AbstractTranslator translator, LinuxDistribution dist, String unameString, OperatingSystem os)
        {
            this.shell = shell;
            this.translator = translator;
            this.dist = dist;
            this.os = os;
            this.unameString = unameString;
        }
        
        /**
         * Starts from the distribution enum name. The first file whose cat yields a non-empty line
         * sets the version to that line and appends it to the name, e.g. enum name X and line
         * "7.2" give "X 7.2". Without such a file, name and caption stay the enum name.
         */
        public void populate()
        {
            os.setName(dist.name());
            os.setCaption(dist.name());
            for(String file : dist.getFiles())
            {
                String resOneLine = translator.execOneLine(shell, "cat", file);
                if(resOneLine!=null && !resOneLine.isEmpty())
                {
                    //put full string as OS caption with all versioning information, (no need to parse)
                    os.setVersion(resOneLine);
                    os.setName(os.getName() + " " + resOneLine);
                    os.setCaption(os.getName());
                    break;
                }
            }
        }
    }
}
