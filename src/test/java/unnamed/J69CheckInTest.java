package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J69: checking in sends the cell id, area, network and country codes the host's system properties give. */
public class J69CheckInTest {

   @Test
   public void theCheckInPageShowsTheCellOfTheHost() throws Exception {
      // a handset that gives cell id and area, and the network and country codes only through its IMSI
      System.setProperty("Cell-ID", "4321");
      System.setProperty("phone.lac", "56");
      System.setProperty("IMSI", "310150123456789");
      AppHarness.startServer("src/test/resources/seed.txt");
      AppHarness.startApp();
      AppHarness.connect();
      AppHarness.login("alice", "secret1");
      // Options on the own row: Check in
      SiteSteps.fromContactList(388);
      SiteSteps.waitPage("a=checkin");
      String words = SiteSteps.words();
      assertTrue(words, words.contains("You checked in at HOME."));
      // From IMSI 310150123456789, the first three digits give country 310 and the next two give
      // network 15.
      assertTrue(words, words.contains("Cell 4321, area 56, network 15, country 310."));
   }
}
