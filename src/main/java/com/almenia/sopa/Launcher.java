package com.almenia.sopa;

import com.almenia.sopa.server.TestServer;
import com.almenia.sopa.ui.SopaApplication;

import java.util.List;

import javafx.application.Application;

public class Launcher {
  /// Main method. Launches [SopaApplication], or the test server when `testServer` is passed.
  public static void main(String[] args) throws Exception {
    LoggerConfig.setup();

    List<String> argList = List.of(args);
    // Second argument is the optional test server port
    if (argList.contains("testServer")) {
      // Any non-numeric second argument makes parseInt throw, aborting startup; the server and the
      // UI never run together since this branch returns.
      TestServer.start(args.length > 1 ? Integer.parseInt(args[1]) : 8080);
      return;
    }

    Application.launch(SopaApplication.class, args);
  }
}
