/**
 * Declares the application module: the platform, JavaFX, Jackson, YAML, HTTP, XML and rich-text
 * modules it reads, the packages it makes public, and the packages it opens to reflection.
 */
module com.almenia.sopa {
    requires javafx.controls;
    requires javafx.fxml;
    requires atlantafx.base;
    requires org.kordamp.ikonli.javafx;
    requires org.kordamp.ikonli.materialdesign2;
    requires org.kordamp.ikonli.material2;
    requires tools.jackson.databind;
    requires tools.jackson.dataformat.yaml;
    requires java.desktop;
    requires javafx.graphics;
    requires javafx.base;
    requires java.logging;
    requires tools.jackson.core;
    requires org.apache.commons.io;
    // The JDK's HTTP client API here, and its built-in HTTP server below.
    requires java.net.http;
    requires org.yaml.snakeyaml;
    requires org.snakeyaml.engine;
    requires org.fxmisc.richtext;
    requires org.apache.xmlbeans;
    requires java.xml;
    requires jdk.httpserver;
    requires wellbehavedfx;

    // Only exported packages are visible to other modules; the ui packages stay unexported.
    exports com.almenia.sopa.events;
    exports com.almenia.sopa.ui.navpane;
    exports com.almenia.sopa;
    exports com.almenia.sopa.data;
    exports com.almenia.sopa.data.yaml;
    exports com.almenia.sopa.project;
    exports com.almenia.sopa.step;
    exports com.almenia.sopa.testcase;
    exports com.almenia.sopa.calllog;
    exports com.almenia.sopa.soap;

    // Opens grant deep reflection at runtime only, so Jackson can bind the YAML data classes and
    // JavaFX can reach the ui classes without exporting them.
    opens com.almenia.sopa.data.yaml to tools.jackson.databind;
    opens com.almenia.sopa.ui to javafx.graphics;
    opens com.almenia.sopa.ui.menu to javafx.graphics;
    opens com.almenia.sopa.ui.editor to javafx.graphics;
    opens com.almenia.sopa.ui.editor.step to javafx.graphics;
}
