package com.emc.gs.tools.esxi.grab.utils;

import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * User name, password and, where asked for, scope that the user types on the console for a
 * storage system.
 */
public class LoginDetails
{
   private static final Logger LOGGER = Logger.getLogger(LoginDetails.class);

   private static final String PROMPT_PREFIX = "Please Enter ";
   private static final String USERNAME = "User Name ";
   private static final String PASSWORD = "Password ";
   private static final String SCOPE = "Scope (0 global, 1 local, 2 LDAP) ";

   private final String username;
   private final String password;
   private final String scope;

   public LoginDetails(String username, String password, String scope)
   {
      this.username = username;
      this.password = password;
      this.scope = scope;
   }

   /**
    * Asks for the user name and password, and for the scope when askScope is set; otherwise the
    * scope stays null. For example "CLARiiON Storage Processor " and "for 10.0.0.1" prompt
    * "Please Enter CLARiiON Storage Processor User Name for 10.0.0.1: ".
    */
   public static LoginDetails askUserForLoginDetails(String system, String target, boolean askScope)
   {
      System.out.println();
      System.out.print(PROMPT_PREFIX + system + USERNAME + target + ": ");
      String username = readLine();
      System.out.print(PROMPT_PREFIX + system + PASSWORD + target + ": ");
      String password = readLine();
      String scope = null;
      if (askScope)
      {
         System.out.print(PROMPT_PREFIX + system + SCOPE + target + ": ");
         scope = readLine();
      }
      LOGGER.debug("Login details entered for " + system + target + " user " + username);
      return new LoginDetails(username, password, scope);
   }

   /**
    * Reads one line from System.in a byte at a time, so nothing after it is taken from the console
    * and later prompts, one per storage processor, get their own lines.
    */
   private static String readLine()
   {
      StringBuilder line = new StringBuilder();
      try
      {
         for (int c; (c = System.in.read()) != -1 && c != '\n';)
         {
            if (c != '\r')
            {
               line.append((char) c);
            }
         }
      }
      catch (IOException e)
      {
         LOGGER.error("Unable to read from the console", e);
      }
      return line.toString();
   }

   public String getUsername()
   {
      return username;
   }

   public String getPassword()
   {
      return password;
   }

   public String getScope()
   {
      return scope;
   }
}
