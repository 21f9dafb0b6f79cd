package unnamed;

public final class Trigger
{
    public int mapNameIndex;
    public int mapType;
    public int state;
    public int charge1;
    public int charge2;
    public int charge3;
    public int camID;
    public int gotoAfterTextBox;
    public int ox;
    public int oy;
    public int textBoxCount;
    public short textboxes[] = null;
    public int linkTrigger = -1;

    public Trigger()
    {
    }

    public final void loadInfo(DataReaderUtilities datareader)
    {
        try
        {
            mapNameIndex = datareader.nextShort();
            mapType = datareader.read() & 0xff;
            state = 0;
            charge1 = datareader.nextShort();
            charge2 = datareader.nextShort();
            charge3 = datareader.nextShort();
            linkTrigger = datareader.nextShort();
            camID = datareader.nextShort();
            gotoAfterTextBox = datareader.nextShort();
            ox = datareader.nextShort() << 8;
            oy = datareader.nextShort() << 8;
            textBoxCount = datareader.read() & 0xff;
            if(textBoxCount > 0)
            {
                textboxes = new short[textBoxCount];
                for(int i = 0; i < textBoxCount; i++)
                    textboxes[i] = (short)datareader.nextShort();

            }
            return;
        }
        catch(Exception exception)
        {
            Exception ex = exception;
            exception.printStackTrace();
            return;
        }
    }

    public final void setState(int state2)
    {
        switch(state2)
        {
        case 1: // '\001'
            if(Game.autoScroll && charge1 != -1)
                Game.startLevel(80, charge1, 8);
            break;

        case 2: // '\002'
            if(mapType == 6 && state == 3)
                return;
            if(charge2 != -1)
                Game.startLevel(81, charge2, 8);
            break;

        case 3: // '\003'
            if(charge3 != -1)
                Game.startLevel(82, charge3, 8);
            break;
        }
        state = state2;
        if(state == 2)
        {
            if(linkTrigger != -1)
                Game.activateTrigger(linkTrigger, 1);
            if(camID != -1)
                Game.hud.show(camID, -1);
            Game.checkTriggerConditions(4);
        }
        if(state == 3 && gotoAfterTextBox != -1)
            Game.hud.show(gotoAfterTextBox, -1);
        if(state == 1)
            Game.selectTriggerById(mapNameIndex);
    }
}
