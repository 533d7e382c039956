/*
 * Gives SudoEnabler shell processes that behave like sudo refusing a login, and checks that login
 * throws LoginFailedException with the process's words or exit code in its message.
 */
package com.nortetix.supercontainer.installer;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nortetix.security.LoginFailedException;

import java.time.Duration;

import org.junit.jupiter.api.Test;

class SudoEnablerTest {
  @Test
  void wrongPasswordAtTheSudoPromptFailsTheLogin() throws Exception {
    // Prompts and answers on stderr the way sudo does, and echoes what it was given.
    Process sudo = new ProcessBuilder("sh", "-c",
        "printf 'Password:' >&2; read pw; echo \"Sorry, try again ($pw).\" >&2; printf 'Password:' >&2; read pw; exit 1").start();
    try {
      // The script echoes the answer it read inside the Sorry line, so the message also proves the
      // password reached the process.
      LoginFailedException e = assertThrows(LoginFailedException.class, () -> new SudoEnabler(sudo).login("wrong-password"));
      assertTrue(e.getMessage().contains("Sorry, try again (wrong-password)."), e.getMessage());
    } finally {
      sudo.destroy();
    }
  }

  @Test
  void aProcessEndingWithAnErrorCodeAndNoOutputFailsTheLogin() throws Exception {
    // This process ends at once with code 1 and never prints a prompt.
    Process sudo = new ProcessBuilder("sh", "-c", "exit 1").start();
    // The preemptive timeout ends the test after 10 s if login keeps waiting for a prompt that
    // never comes.
    LoginFailedException e = assertTimeoutPreemptively(Duration.ofSeconds(10),
        () -> assertThrows(LoginFailedException.class, () -> new SudoEnabler(sudo).login("password")));
    assertTrue(e.getMessage().contains("exited with code 1"), e.getMessage());
  }
}
