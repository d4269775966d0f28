/*
 * Builds a profile screen of text fields, a birth date and a gender choice, with an optional
 * picture kept as the form's last item. setImage replaces any picture shown; removeImage deletes
 * it and records the removal. The two flags let the caller tell whether a picture is shown and
 * whether one was ever taken off.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.TextField;

/**
 * User profile, represents information of a viewed/edited chat partner
 */
public final class ProfileForm
    extends Form
{
    // Profile form components
    TextField firstName = new TextField("First name", "", 128, TextField.ANY);
    TextField lastName = new TextField("Last name", "", 128, TextField.ANY);
    TextField about = new TextField("About", "", 1024, TextField.ANY);
    DateField birthDate = new DateField("Birth date", DateField.DATE);
    TextField address = new TextField("Address", "", 128, TextField.ANY);
    TextField phone = new TextField("Phone number", "", 128, TextField.ANY);
    TextField email = new TextField("Email", "@", 128, TextField.ANY);
    ChoiceGroup gender = new ChoiceGroup("Gender", Choice.EXCLUSIVE);

    private boolean imageRemoved;
    private boolean imageShown;

    public final boolean isImageRemoved()
    {
        return imageRemoved;
    }

    public final boolean isImageShown()
    {
        return imageShown;
    }

    public ProfileForm(CommandListener listener)
    {
        super("Profile");

        imageRemoved = false;
        imageShown = false;
        setCommandListener(listener);

        // Gender choice indices are 0 Unknown, 1 Male, 2 Female in this order.
        gender.append("Unknown", null);
        gender.append("Male", null);
        gender.append("Female", null);

        // Append all fields
        append(firstName);
        append(lastName);
        append(birthDate);
        append(address);
        append(email);
        append(phone);
        append(gender);
        append(about);
    }

    public final void setImage(Image image)
    {
        // Any picture already shown is removed first, which also sets imageRemoved, so the form
        // holds at most one picture.
        removeImage();
        append(image);
        imageShown = true;
    }

    /**
     * Removes currently shown user image.
     */
    public final void removeImage()
    {
        // Only the last item is checked, since setImage always appends the picture after the
        // fields; on a form without a picture nothing changes. imageRemoved stays true after a
        // later setImage.
        if ((get(size() - 1)) instanceof ImageItem)
        {
            delete(size() - 1);
            imageRemoved = true;
            imageShown = false;
        }
    }

}
