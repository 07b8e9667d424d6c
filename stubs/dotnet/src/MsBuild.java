// Stand-in for MSBuild's property evaluation (`dotnet msbuild -getProperty`), part of the stand-in .NET CLI.
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

/**
 * Evaluates one property of a project file from the properties it declares, the way an SDK-style
 * project without imports evaluates: the last declaration wins, and {@code -p:} values override.
 */
public final class MsBuild {
    private MsBuild() {
    }

    public static void main(String[] arguments) {
        File projectFile = null;
        String property = "";
        var globalProperties = new HashMap<String, String>();
        for (String argument : arguments) {
            if (argument.startsWith("-getProperty:")) {
                property = argument.substring("-getProperty:".length());
            } else if (argument.startsWith("-p:") && argument.contains("=")) {
                globalProperties.put(argument.substring(3, argument.indexOf('=')), argument.substring(argument.indexOf('=') + 1));
            } else {
                projectFile = new File(argument);
            }
        }

        Map<String, String> declared;
        try {
            declared = declaredProperties(projectFile);
        } catch (Exception exception) {
            System.out.println("MSBUILD : error MSB1009: Project file could not be read: " + projectFile + ": " + exception.getMessage());
            System.exit(1);
            return;
        }
        declared.putAll(globalProperties);
        System.out.println(evaluate(property, declared, projectFile));
    }

    private static Map<String, String> declaredProperties(File projectFile) throws Exception {
        var properties = new HashMap<String, String>();
        var groups = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(projectFile)
            .getDocumentElement().getElementsByTagName("PropertyGroup");
        for (int group = 0; group < groups.getLength(); group++) {
            var children = groups.item(group).getChildNodes();
            for (int index = 0; index < children.getLength(); index++) {
                if (children.item(index) instanceof Element element) {
                    properties.put(element.getTagName(), element.getTextContent().trim());
                }
            }
        }
        return properties;
    }

    private static String evaluate(String property, Map<String, String> properties, File projectFile) {
        String targetFramework = properties.getOrDefault("TargetFramework", "");
        // Unlike MSBuild, this stub evaluates only three properties, with no imports, conditions
        // or $(…) expansion. TargetPath is always bin/Debug/<framework>/<name>.dll, so a
        // Configuration or OutputPath value, even one passed with -p:, is ignored.
        return switch (property) {
            case "TargetFramework" -> targetFramework;
            case "TargetFrameworks" -> properties.getOrDefault("TargetFrameworks", "");
            // A multi-target project's outer evaluation has no single framework, so no target path.
            case "TargetPath" -> targetFramework.isEmpty() ? "" : new File(projectFile.getAbsoluteFile().getParentFile(),
                "bin/Debug/" + targetFramework + "/" + assemblyName(properties, projectFile) + ".dll").getPath();
            default -> "";
        };
    }

    private static String assemblyName(Map<String, String> properties, File projectFile) {
        String fileName = projectFile.getName();
        return properties.getOrDefault("AssemblyName", fileName.substring(0, fileName.lastIndexOf('.')));
    }
}
