package oracle.backup.util;

/**
 * Platforms for which the backup module library is built
 */
public class Platforms {

    public enum Platform {
        PLATFORM_LINUX64("linux64"),
        PLATFORM_WINDOWS64("windows64"),
        PLATFORM_SOLARIS_SPARC64("solaris_sparc64"),
        PLATFORM_SOLARIS_X64("solaris_x64"),
        PLATFORM_ZLINUX64("zlinux64"),
        PLATFORM_HPUXIA64("hpux_ia64"),
        PLATFORM_AIXPPC64("aix_ppc64");

        private final String name;

        Platform(String name) {
            this.name = name;
        }

        /** The name given with -libPlatform and used in the download path */
        public String getName() {
            return name;
        }

        /**
         * @param name  platform name, in any case
         * @return the platform of that name, or null
         */
        public static Platform fromName(String name) {
            for (Platform pf : values()) {
                if (pf.name.equalsIgnoreCase(name)) {
                    return pf;
                }
            }
            return null;
        }

        /**
         * @return this machine's platform from os.name and os.arch, or null when it is none of them
         */
        public static Platform current() {
            String os = System.getProperty("os.name").toLowerCase();
            String arch = System.getProperty("os.arch").toLowerCase();
            boolean x64 = arch.equals("amd64") || arch.equals("x86_64");
            if (os.startsWith("linux")) {
                return x64 ? PLATFORM_LINUX64 : arch.equals("s390x") ? PLATFORM_ZLINUX64 : null;
            } else if (os.startsWith("windows")) {
                return x64 ? PLATFORM_WINDOWS64 : null;
            } else if (os.startsWith("sunos") || os.startsWith("solaris")) {
                return x64 ? PLATFORM_SOLARIS_X64 : arch.startsWith("sparc") ? PLATFORM_SOLARIS_SPARC64 : null;
            } else if (os.startsWith("hp-ux")) {
                return arch.startsWith("ia64") ? PLATFORM_HPUXIA64 : null;
            } else if (os.startsWith("aix")) {
                return arch.equals("ppc64") ? PLATFORM_AIXPPC64 : null;
            }
            return null;
        }
    }
}
