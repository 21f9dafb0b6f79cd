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

    public final void load(DataReader datareader)
    {
        try
        {
            mapNameIndex = datareader.readShort();
            mapType = datareader.read() & 0xff;
            state = 0;
            charge1 = datareader.readShort();
            charge2 = datareader.readShort();
            charge3 = datareader.readShort();
            linkTrigger = datareader.readShort();
            camID = datareader.readShort();
            gotoAfterTextBox = datareader.readShort();
            ox = datareader.readShort() << 8;
            oy = datareader.readShort() << 8;
            textBoxCount = datareader.read() & 0xff;
            if(textBoxCount > 0)
            {
                textboxes = new short[textBoxCount];
                for(int i = 0; i < textBoxCount; i++)
                    textboxes[i] = (short)datareader.readShort();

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
            if(GameCanvas2.announceObjectives && charge1 != -1)
                GameCanvas2.startLevel(80, charge1, 8);
            break;

        case 2: // '\002'
            if(mapType == 6 && state == 3)
                return;
            if(charge2 != -1)
                GameCanvas2.startLevel(81, charge2, 8);
            break;

        case 3: // '\003'
            if(charge3 != -1)
                GameCanvas2.startLevel(82, charge3, 8);
            break;
        }
        state = state2;
        if(state == 2)
        {
            if(linkTrigger != -1)
                GameCanvas2.activateTrigger(linkTrigger, 1);
            if(camID != -1)
                GameCanvas2.scriptVm.spawn(camID, -1);
            GameCanvas2.checkTriggerConditions(4);
        }
        if(state == 3 && gotoAfterTextBox != -1)
            GameCanvas2.scriptVm.spawn(gotoAfterTextBox, -1);
        if(state == 1)
            GameCanvas2.selectTriggerById(mapNameIndex);
    }
}
