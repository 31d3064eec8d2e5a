package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * J62: in a chat, Send photo: a photo taken with the camera goes to the other account as a
 * picture message and the chat shows the "photo sent" line; from My photos, a photo uploaded there
 * goes as a link to its page.
 */
public class J62SendPhotoTest {

   /**
    * Order matters: bob connects before alice opens his row, so he is online and the row offers
    * the chat (text 237).
    */
   @Test
   public void thePhotoReachesTheOtherAccount() throws Exception {
      AppHarness.startServer("src/test/resources/seed.txt");
      AppHarness.startApp(AppHarness.CAMERA_AND_FILES);
      AppHarness.connect();
      AppHarness.login("alice", "secret1");
      AppHarness.Client bob = new AppHarness.Client("bob", "secret2");
      SiteSteps.selectContact("bob");
      AppHarness.press(AppHarness.FIRE);
      SiteSteps.pick(SiteSteps.text(237));
      AppHarness.waitForState(6);

      AppHarness.softKey(AppHarness.LEFT_SOFT);
      SiteSteps.pick(SiteSteps.text(292));
      // The bytes the camera gave, kept so their length can be checked against what bob receives.
      byte[] photo = CameraSteps.takePhoto();
      AppHarness.softKey(AppHarness.LEFT_SOFT);
      AppHarness.waitForState(6);
      // The packet bob receives for this send; fields 2, 5 and 6 are read from it below.
      SettingsPacket message = bob.await(500);
      assertEquals("alice", message.getStringField((short) 2));
      assertEquals(2, message.getShortField((short) 6).intValue());
      // The test expects type 2 for the picture message. Its bytes must decode to the 352x288
      // photo and match the photo's length exactly.
      assertEquals("352x288", CameraSteps.size(message.getBytesField((short) 5)));
      assertEquals(photo.length, message.getBytesField((short) 5).length);
      Object chat = SiteSteps.call(AppHarness.field("tabManager"), "getChat", SiteSteps.read(AppHarness.field("tabManager"), "current"));
      String lines = "";
      // Each chat line is an Object[]. All lines are joined so that a failed assertion prints the
      // whole chat.
      for (Object line : (java.util.Vector) SiteSteps.read(chat, "messages")) {
         lines += java.util.Arrays.asList((Object[]) line) + "\n";
      }
      assertTrue(lines, lines.contains(SiteSteps.text(282)));

      // My photos: upload one there, then "Send it" sends the link to its page
      AppHarness.softKey(AppHarness.LEFT_SOFT);
      // This send goes through text 131 to the site page instead of the camera. The same photo
      // choice opens it.
      SiteSteps.pick(SiteSteps.text(292));
      SiteSteps.pick(SiteSteps.text(131));
      SiteSteps.waitPage("f=sendfromphoto");
      SiteSteps.select("Upload a photo");
      AppHarness.press(AppHarness.FIRE);
      CameraSteps.takePhoto();
      AppHarness.softKey(AppHarness.LEFT_SOFT);
      SiteSteps.waitPage("a=uploaded");
      SiteSteps.select("Send it");
      AppHarness.press(AppHarness.FIRE);
      SettingsPacket link = bob.await(500);
      // The test expects type 5 for the link, with field 4 holding the photo page's address and
      // id.
      assertEquals(5, link.getShortField((short) 6).intValue());
      assertTrue(link.getStringField((short) 4), link.getStringField((short) 4).contains("c=photo&a=view&id="));
      bob.close();
   }
}
