// Platform stand-in: loggers that hand on to slf4j.
package kd.bos.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        Logger logger = LoggerFactory.getLogger(type);
        return logger::info;
    }
}
